/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorised party, the {@code azp} claim of an ID token (OpenID Connect Core 1.0, section 2).
 */
public final class AuthorizedParty extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new authorised party with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public AuthorizedParty(final String value) {

		super(value);
	}
}
