/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import net.jcip.annotations.Immutable;


/**
 * Client registration error response (RFC 7591, section 3.2.2): a JSON
 * error object, or for a Bearer token error the 401 / 403 status with a
 * {@code WWW-Authenticate} header (RFC 6750, section 3).
 */
@Immutable
public class ClientRegistrationErrorResponse extends ClientRegistrationResponse {


	/**
	 * The error.
	 */
	private final ErrorObject error;


	/**
	 * Creates a new client registration error response.
	 *
	 * @param error The error. Must not be {@code null}.
	 */
	public ClientRegistrationErrorResponse(final ErrorObject error) {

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

		if (error instanceof BearerTokenError) {
			httpResponse.setHeader("WWW-Authenticate", ((BearerTokenError) error).toWWWAuthenticateHeader());
		}

		if (error.getCode() != null) {
			httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
			httpResponse.setBody(error.toJSONObject().toJSONString());
		}

		httpResponse.setCacheControl("no-store");
		httpResponse.setPragma("no-cache");
		return httpResponse;
	}
}
