/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * The base class of token endpoint responses (RFC 6749, section 5).
 */
public abstract class TokenResponse {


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
	 * Returns a JSON HTTP response that must not be cached (RFC 6749,
	 * section 5.1).
	 *
	 * @param statusCode The status code.
	 * @param json       The JSON body.
	 *
	 * @return The HTTP response.
	 */
	static HTTPResponse toJSONHTTPResponse(final int statusCode, final String json) {
		HTTPResponse httpResponse = new HTTPResponse(statusCode);
		httpResponse.setEntityContentType(com.nimbusds.common.contenttype.ContentType.APPLICATION_JSON);
		httpResponse.setCacheControl("no-store");
		httpResponse.setPragma("no-cache");
		httpResponse.setBody(json);
		return httpResponse;
	}
}
