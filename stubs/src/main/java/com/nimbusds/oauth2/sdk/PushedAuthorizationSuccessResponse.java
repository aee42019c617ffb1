/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * Pushed authorisation success response (RFC 9126, section 2.2): the
 * request URI and its lifetime, with HTTP status 201.
 */
@Immutable
public class PushedAuthorizationSuccessResponse extends PushedAuthorizationResponse {


	/**
	 * The request URI.
	 */
	private final URI requestURI;


	/**
	 * The lifetime in seconds.
	 */
	private final long lifetime;


	/**
	 * Creates a new pushed authorisation success response.
	 *
	 * @param requestURI The request URI. Must not be {@code null}.
	 * @param lifetime   The lifetime in seconds. Must be positive.
	 */
	public PushedAuthorizationSuccessResponse(final URI requestURI, final long lifetime) {
		if (requestURI == null || lifetime <= 0) {
			throw new IllegalArgumentException("The request URI must not be null and the lifetime must be positive");
		}
		this.requestURI = requestURI;
		this.lifetime = lifetime;
	}


	/**
	 * Returns the request URI.
	 *
	 * @return The request URI.
	 */
	public URI getRequestURI() {
		return requestURI;
	}


	/**
	 * Returns the lifetime.
	 *
	 * @return The lifetime in seconds.
	 */
	public long getLifetime() {
		return lifetime;
	}


	@Override
	public boolean indicatesSuccess() {
		return true;
	}


	/**
	 * Returns the JSON object: {@code request_uri} and
	 * {@code expires_in}.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("request_uri", requestURI.toString());
		o.put("expires_in", lifetime);
		return o;
	}


	@Override
	public HTTPResponse toHTTPResponse() {
		return toJSONHTTPResponse(HTTPResponse.SC_CREATED, toJSONObject().toJSONString());
	}
}
