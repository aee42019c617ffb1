/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * The base class of pushed authorisation responses (RFC 9126, section
 * 2.2 and 2.3).
 */
public abstract class PushedAuthorizationResponse {


	/**
	 * Returns {@code true} for a success response.
	 *
	 * @return {@code true} for success.
	 */
	public abstract boolean indicatesSuccess();


	/**
	 * Returns the HTTP response.
	 *
	 * @return The HTTP response.
	 */
	public abstract HTTPResponse toHTTPResponse();


	/**
	 * Casts this response to an error response.
	 *
	 * @return The error response.
	 */
	public PushedAuthorizationErrorResponse toErrorResponse() {
		return (PushedAuthorizationErrorResponse) this;
	}


	/**
	 * Returns a JSON HTTP response that must not be cached.
	 *
	 * @param statusCode The status code.
	 * @param json       The JSON body.
	 *
	 * @return The HTTP response.
	 */
	static HTTPResponse toJSONHTTPResponse(final int statusCode, final String json) {
		HTTPResponse httpResponse = new HTTPResponse(statusCode);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setCacheControl("no-store");
		httpResponse.setBody(json);
		return httpResponse;
	}
}
