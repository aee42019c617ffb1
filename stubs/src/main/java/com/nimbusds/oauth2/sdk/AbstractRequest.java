/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;


/**
 * The base class of OAuth 2.0 requests, with the URI of the endpoint they
 * are sent to.
 */
public abstract class AbstractRequest {


	/**
	 * The endpoint URI, {@code null} if not specified.
	 */
	private final URI endpoint;


	/**
	 * Creates a new request.
	 *
	 * @param endpoint The endpoint URI, {@code null} if not specified.
	 */
	protected AbstractRequest(final URI endpoint) {
		this.endpoint = endpoint;
	}


	/**
	 * Returns the endpoint URI.
	 *
	 * @return The endpoint URI, {@code null} if not specified.
	 */
	public URI getEndpointURI() {
		return endpoint;
	}


	/**
	 * Returns the HTTP request of this request.
	 *
	 * @return The HTTP request.
	 */
	public abstract HTTPRequest toHTTPRequest();
}
