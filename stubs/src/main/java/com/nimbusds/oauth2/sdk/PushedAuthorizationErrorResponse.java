/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * Pushed authorisation error response (RFC 9126, section 2.3).
 */
@Immutable
public class PushedAuthorizationErrorResponse extends PushedAuthorizationResponse {


	/**
	 * The error.
	 */
	private final ErrorObject error;


	/**
	 * Creates a new pushed authorisation error response.
	 *
	 * @param error The error. Must not be {@code null}.
	 */
	public PushedAuthorizationErrorResponse(final ErrorObject error) {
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
	 * Returns the HTTP response with the status code of the error (400 if
	 * not specified) and its JSON object.
	 */
	@Override
	public HTTPResponse toHTTPResponse() {
		int status = error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST;
		return toJSONHTTPResponse(status, error.toJSONObject().toJSONString());
	}
}
