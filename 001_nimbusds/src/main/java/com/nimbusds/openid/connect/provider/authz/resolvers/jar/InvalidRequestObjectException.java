package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid request object (JWT) exception ({@code invalid_request_object}).
 */
public class InvalidRequestObjectException extends JARException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new invalid request object exception.
	 *
	 * @param message       The message.
	 * @param requestObject The rejected request JWT, for the caller's
	 *                      record, {@code null} if not specified.
	 */
	public InvalidRequestObjectException(final String message, final @Nullable JWT requestObject) {
		// Only the message is passed on; the error code comes from getErrorObject.
		super(message);
	}
	
	
	/**
	 * Creates a new invalid request object exception.
	 *
	 * @param message   The message.
	 * @param claimsSet The claims of the rejected request JWT,
	 *                  {@code null} if not specified.
	 */
	public InvalidRequestObjectException(final String message, final @Nullable JWTClaimsSet claimsSet) {
		// A literal null as second argument is ambiguous between the two constructors and needs a
		// cast.
		super(message);
	}
	
	
	@Override
	public ErrorObject getErrorObject() {
		// Used by toGeneralException for the error response to the client.
		return OAuth2Error.INVALID_REQUEST_OBJECT;
	}
}
