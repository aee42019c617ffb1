package com.nimbusds.openid.connect.provider.reg.access;

import com.nimbusds.oauth2.sdk.token.BearerTokenError;

import java.util.Objects;

/**
 * Thrown when a client registration / management request is denied
 * because its access token is missing, invalid or lacks the required
 * permissions.
 */
public class RequestDeniedException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The bearer token error to return to the caller.
	 */
	private final BearerTokenError bearerTokenError;
	
	
	/**
	 * Creates a new request denied exception, with the description of
	 * the bearer token error as message.
	 *
	 * @param bearerTokenError The bearer token error. Must not be
	 *                         {@code null}.
	 */
	public RequestDeniedException(final BearerTokenError bearerTokenError) {
		// The message is the error description, which may be null. A null error throws here,
		// before the requireNonNull below is reached.
		this(bearerTokenError, bearerTokenError.getDescription());
	}
	
	
	/**
	 * Creates a new request denied exception.
	 *
	 * @param bearerTokenError The bearer token error. Must not be
	 *                         {@code null}.
	 * @param message          The exception message, {@code null} if
	 *                         none.
	 */
	public RequestDeniedException(final BearerTokenError bearerTokenError, final String message) {
		super(message);
		// Rejects a null error when this constructor is called directly.
		this.bearerTokenError = Objects.requireNonNull(bearerTokenError);
	}
	
	
	/**
	 * Returns the bearer token error.
	 *
	 * @return The bearer token error.
	 */
	public BearerTokenError getBearerTokenError() {
		return bearerTokenError;
	}
}
