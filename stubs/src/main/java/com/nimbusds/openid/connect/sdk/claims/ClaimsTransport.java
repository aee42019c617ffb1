/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


/**
 * How claims are delivered to the client: in the UserInfo response or in
 * the ID token (OpenID Connect Core 1.0, section 5.5).
 */
public enum ClaimsTransport {


	/**
	 * The UserInfo endpoint.
	 */
	USERINFO,


	/**
	 * The ID token.
	 */
	ID_TOKEN;


	/**
	 * Returns the lower case name, as the member names of the claims
	 * request JSON object ({@code userinfo}, {@code id_token}).
	 *
	 * @return The lower case name.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}
}
