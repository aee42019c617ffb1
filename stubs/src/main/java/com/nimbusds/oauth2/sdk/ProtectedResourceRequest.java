/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;

import com.nimbusds.oauth2.sdk.token.AccessToken;


/**
 * The base class of requests to protected resources, with the access
 * token presented in them (RFC 6750).
 */
public abstract class ProtectedResourceRequest extends AbstractRequest {


	/**
	 * The access token, {@code null} if none.
	 */
	private final AccessToken accessToken;


	/**
	 * Creates a new protected resource request.
	 *
	 * @param endpoint    The endpoint URI, {@code null} if not specified.
	 * @param accessToken The access token, {@code null} if none.
	 */
	protected ProtectedResourceRequest(final URI endpoint, final AccessToken accessToken) {
		super(endpoint);
		this.accessToken = accessToken;
	}


	/**
	 * Returns the access token.
	 *
	 * @return The access token, {@code null} if none.
	 */
	public AccessToken getAccessToken() {
		return accessToken;
	}
}
