package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid authorisation request, thrown by an
 * {@link AuthorizationRequestValidator}.
 */
public class InvalidAuthorizationRequestException extends Exception {


	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * Whether redirection of the error to the client is disabled.
	 */
	private final boolean redirectDisabled;


	/**
	 * Creates a new invalid authorisation request exception.
	 *
	 * @param message          The message, for logging, {@code null}
	 *                         if not specified.
	 * @param errorObject      The error object to return to the client,
	 *                         {@code null} for
	 *                         {@link OAuth2Error#INVALID_REQUEST}.
	 * @param redirectDisabled {@code true} to return the error to the
	 *                         user agent instead of redirecting it to
	 *                         the client.
	 */
	public InvalidAuthorizationRequestException(final @Nullable String message,
						    final @Nullable ErrorObject errorObject,
						    final boolean redirectDisabled) {
		// The message is only for logging and may be null; what the client sees comes from the
		// error object.
		super(message);
		// A null error object falls back to invalid_request, so getErrorObject never returns null
		// and callers need no null check.
		this.errorObject = errorObject != null ? errorObject : OAuth2Error.INVALID_REQUEST;
		this.redirectDisabled = redirectDisabled;
	}


	/**
	 * Returns the error object.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		return errorObject;
	}


	/**
	 * Returns {@code true} if redirection of the error to the client is
	 * disabled.
	 *
	 * @return {@code true} if redirection is disabled.
	 */
	public boolean isRedirectDisabled() {
		return redirectDisabled;
	}
}
