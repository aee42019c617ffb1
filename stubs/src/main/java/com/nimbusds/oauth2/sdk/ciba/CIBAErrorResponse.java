/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import net.jcip.annotations.Immutable;


/**
 * CIBA authentication error response (OpenID CIBA Core, section 13).
 */
@Immutable
public class CIBAErrorResponse extends CIBAResponse {


	/**
	 * The error object.
	 */
	private final ErrorObject error;


	/**
	 * Creates a new CIBA error response.
	 *
	 * @param error The error. Must not be {@code null}.
	 */
	public CIBAErrorResponse(final ErrorObject error) {

		if (error == null) {
			throw new IllegalArgumentException("The error must not be null");
		}
		this.error = error;
	}


	/**
	 * Returns the error.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {

		return error;
	}


	@Override
	public boolean indicatesSuccess() {

		return false;
	}


	@Override
	public HTTPResponse toHTTPResponse() {

		int status = error.getHTTPStatusCode() > 0 ? error.getHTTPStatusCode() : HTTPResponse.SC_BAD_REQUEST;
		HTTPResponse httpResponse = new HTTPResponse(status);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setHeader("Cache-Control", "no-store");
		httpResponse.setHeader("Pragma", "no-cache");
		httpResponse.setBody(error.toJSONObject().toJSONString());
		return httpResponse;
	}
}
