/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;


/**
 * OpenID Connect token response (OpenID Connect Core 1.0, section
 * 3.1.3.3): an OAuth 2.0 access token response with the OpenID Connect
 * tokens, serialised by the base class through
 * {@link OIDCTokens#toJSONObject()}.
 */
public class OIDCTokenResponse extends AccessTokenResponse {


	/**
	 * Creates a new OpenID Connect token response.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 */
	public OIDCTokenResponse(final OIDCTokens tokens) {

		super(tokens);
	}


	/**
	 * Returns the OpenID Connect tokens.
	 *
	 * @return The tokens.
	 */
	public OIDCTokens getOIDCTokens() {

		return (OIDCTokens) getTokens();
	}
}
