package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

/**
 * Thrown when a request can't be resolved to an enabled tenant: the issuer
 * or tenant ID is missing, unknown or doesn't match, or the tenant is
 * disabled.
 */
public class TenantUnavailableException extends CheckedTenantException {


	/**
	 * Creates a new tenant unavailable exception.
	 *
	 * @param message The message.
	 */
	public TenantUnavailableException(final String message) {
		super(message);
	}


	/**
	 * Returns an {@code invalid_request} error object with HTTP status
	 * code 400.
	 */
	@Override
	public ErrorObject toErrorObject() {
		// The message reaches the client, prefixed with "Invalid request: ".
		return OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: " + getMessage());
	}


	/**
	 * Returns the HTTP response: the error object as JSON with status
	 * code 400.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse toHTTPResponse() {
		ErrorObject eo = toErrorObject();
		// The status comes from the error object, so an overriding toErrorObject also changes the
		// status.
		HTTPResponse httpResponse = new HTTPResponse(eo.getHTTPStatusCode());
		httpResponse.setEntityContentType(com.nimbusds.common.contenttype.ContentType.APPLICATION_JSON);
		// Example body: {"error":"invalid_request","error_description":"Invalid request: Unknown
		// issuer: ..."}.
		httpResponse.setBody(eo.toJSONObject().toJSONString());
		return httpResponse;
	}
}
