/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.pkce;


import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * PKCE code verifier (RFC 7636, section 4.1): 43 to 128 characters of
 * {@code [A-Z] / [a-z] / [0-9] / "-" / "." / "_" / "~"}.
 */
@Immutable
public final class CodeVerifier extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * The legal verifier.
	 */
	private static final Pattern LEGAL = Pattern.compile("[A-Za-z0-9\\-._~]{43,128}");


	/**
	 * Creates a new code verifier.
	 *
	 * @param value The value. Must be 43 to 128 legal characters.
	 */
	public CodeVerifier(final String value) {
		super(value);
		if (! LEGAL.matcher(value).matches()) {
			throw new IllegalArgumentException("The code verifier must be 43 to 128 characters of [A-Za-z0-9-._~]");
		}
	}


	/**
	 * Creates a new random code verifier of 32 bytes (43 characters).
	 */
	public CodeVerifier() {
		super(32);
	}
}
