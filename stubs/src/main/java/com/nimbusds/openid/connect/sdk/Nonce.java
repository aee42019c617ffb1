/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Nonce, the {@code nonce} parameter of an authentication request and the matching ID token claim (OpenID Connect Core 1.0, section 3.1.2.1).
 */
public final class Nonce extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new nonce with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public Nonce(final String value) {

		super(value);
	}


	/**
	 * Creates a new random value (256 bits, base64url encoded).
	 */
	public Nonce() {

		super(32);
	}
}
