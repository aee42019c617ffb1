/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.pkce;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * PKCE code challenge method (RFC 7636, section 4.2).
 */
@Immutable
public final class CodeChallengeMethod extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Plain: the challenge is the verifier.
	 */
	public static final CodeChallengeMethod PLAIN = new CodeChallengeMethod("plain");


	/**
	 * S256: the challenge is BASE64URL(SHA-256(ASCII(verifier))).
	 */
	public static final CodeChallengeMethod S256 = new CodeChallengeMethod("S256");


	/**
	 * Creates a new code challenge method.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public CodeChallengeMethod(final String value) {
		super(value);
	}


	/**
	 * Parses a code challenge method.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 *
	 * @return The method, a constant for a standard one.
	 */
	public static CodeChallengeMethod parse(final String value) {
		if (PLAIN.getValue().equals(value)) {
			return PLAIN;
		}
		if (S256.getValue().equals(value)) {
			return S256;
		}
		return new CodeChallengeMethod(value);
	}
}
