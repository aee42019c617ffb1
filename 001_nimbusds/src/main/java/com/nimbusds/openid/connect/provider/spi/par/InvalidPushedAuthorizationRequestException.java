package com.nimbusds.openid.connect.provider.spi.par;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid pushed authorisation request, thrown by a {@link PARValidator}.
 */
public class InvalidPushedAuthorizationRequestException extends Exception {


	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * Creates a new invalid pushed authorisation request exception.
	 *
	 * @param message     The message, for logging, {@code null} if not
	 *                    specified.
	 * @param errorObject The error object to return to the client,
	 *                    {@code null} for
	 *                    {@link OAuth2Error#INVALID_REQUEST}.
	 */
	public InvalidPushedAuthorizationRequestException(final @Nullable String message,
							  final @Nullable ErrorObject errorObject) {
		super(message);
		// A null error object falls back to OAuth2Error.INVALID_REQUEST, so getErrorObject never
		// returns null and the client always gets an error code.
		this.errorObject = errorObject != null ? errorObject : OAuth2Error.INVALID_REQUEST;
	}


	/**
	 * Returns the error object.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		return errorObject;
	}
}
