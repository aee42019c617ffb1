/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation code (RFC 6749, section 1.3.1).
 */
@Immutable
public final class AuthorizationCode extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new authorisation code.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public AuthorizationCode(final String value) {
		super(value);
	}


	/**
	 * Creates a new random authorisation code of 32 bytes.
	 */
	public AuthorizationCode() {
		super(32);
	}
}
