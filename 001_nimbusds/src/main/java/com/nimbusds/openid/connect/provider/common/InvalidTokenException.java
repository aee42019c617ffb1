package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;

/**
 * Invalid access token exception, with the Bearer or DPoP token error
 * (RFC 6750, section 3.1, RFC 9449, section 7.1) to return to the client.
 */
public class InvalidTokenException extends GeneralException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new invalid access token exception.
	 *
	 * @param tokenError The token error. Must not be {@code null}.
	 */
	public InvalidTokenException(final ErrorObject tokenError) {

		// The error object travels with the exception through GeneralException, so the handler can
		// return this exact error to the client.
		super(tokenError);
	}
}
