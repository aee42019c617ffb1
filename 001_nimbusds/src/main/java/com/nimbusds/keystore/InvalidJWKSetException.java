package com.nimbusds.keystore;

/**
 * Invalid JWK set exception.
 */
public class InvalidJWKSetException extends Exception {
	
	
	/**
	 * Keep this value stable for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 *
	 * @param message The message property.
	 * @param cause   The cause.
	 */
	public InvalidJWKSetException(final String message, final Throwable cause) {
		
		// The cause is kept so the parse or validation failure that made the set invalid can be
		// traced.
		super(message, cause);
	}
}
