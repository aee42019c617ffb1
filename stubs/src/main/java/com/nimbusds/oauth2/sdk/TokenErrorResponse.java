/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * Token error response (RFC 6749, section 5.2).
 */
@Immutable
public class TokenErrorResponse extends TokenResponse {


	/**
	 * The error.
	 */
	private final ErrorObject error;


	/**
	 * Creates a new token error response.
	 *
	 * @param error The error. Must not be {@code null}.
	 */
	public TokenErrorResponse(final ErrorObject error) {
		if (error == null) {
			throw new IllegalArgumentException("The error must not be null");
		}
		this.error = error;
	}


	/**
	 * Returns the error.
	 *
	 * @return The error.
	 */
	public ErrorObject getErrorObject() {
		return error;
	}


	@Override
	public boolean indicatesSuccess() {
		return false;
	}


	/**
	 * Returns the JSON object of the error.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		return error.toJSONObject();
	}


	/**
	 * Returns the HTTP response with the status code of the error (400 if
	 * not specified) and the JSON object; for {@code invalid_client} with
	 * status 401 a {@code WWW-Authenticate} header too.
	 */
	@Override
	public HTTPResponse toHTTPResponse() {
		int status = error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST;
		HTTPResponse httpResponse = toJSONHTTPResponse(status, toJSONObject().toJSONString());
		if (status == HTTPResponse.SC_UNAUTHORIZED) {
			httpResponse.setHeader("WWW-Authenticate", "Basic");
		}
		return httpResponse;
	}
}
