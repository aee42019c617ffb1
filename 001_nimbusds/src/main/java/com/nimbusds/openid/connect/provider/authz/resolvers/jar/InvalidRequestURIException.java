package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;

/**
 * Invalid request URI exception ({@code invalid_request_uri}).
 */
public class InvalidRequestURIException extends JARException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new invalid request URI exception.
	 *
	 * @param message The message.
	 */
	public InvalidRequestURIException(final String message) {
		super(message);
	}
	
	
	@Override
	public ErrorObject getErrorObject() {
		// The code that toGeneralException sends back, with this exception's message appended as
		// description.
		return OAuth2Error.INVALID_REQUEST_URI;
	}
}
