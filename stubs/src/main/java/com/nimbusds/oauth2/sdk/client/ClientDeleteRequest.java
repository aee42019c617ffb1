/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import java.net.URI;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import net.jcip.annotations.Immutable;


/**
 * Client delete request, a {@code DELETE} of the client configuration
 * endpoint with the registration access token (RFC 7592, section 2.3).
 */
@Immutable
public class ClientDeleteRequest extends ProtectedResourceRequest {




	/**
	 * Creates a new client delete request.
	 *
	 * @param endpoint    The client configuration endpoint URI. Must not
	 *                    be {@code null}.
	 * @param accessToken The registration access token. Must not be
	 *                    {@code null}.
	 */
	public ClientDeleteRequest(final URI endpoint, final BearerAccessToken accessToken) {

		super(endpoint, accessToken);

		if (accessToken == null) {
			throw new IllegalArgumentException("The registration access token must not be null");
		}
	}



	/**
	 * Returns the registration access token.
	 *
	 * @return The access token.
	 */
	public BearerAccessToken getAccessToken() {

		return (BearerAccessToken) super.getAccessToken();
	}


	/**
	 * Returns the HTTP {@code DELETE} request.
	 *
	 * @return The HTTP request.
	 */
	public HTTPRequest toHTTPRequest() {

		// The library throws a SerializeException when the endpoint URI is null; this stub makes
		// no such check.
		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.DELETE, getEndpointURI());
		httpRequest.setAuthorization(getAccessToken().toAuthorizationHeader());
		return httpRequest;
	}


	/**
	 * Parses a client delete request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The request.
	 *
	 * @throws ParseException If the method isn't DELETE or the bearer
	 *                        access token is missing or invalid.
	 */
	public static ClientDeleteRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		httpRequest.ensureMethod(HTTPRequest.Method.DELETE);

		return new ClientDeleteRequest(httpRequest.getURI(), BearerAccessToken.parse(httpRequest.getAuthorization()));
	}
}
