/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authentication Context Class Reference, the {@code acr} claim (OpenID Connect Core 1.0, section 2).
 */
public final class ACR extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new ACR with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public ACR(final String value) {

		super(value);
	}
}
