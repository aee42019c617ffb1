/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.proc;


import com.nimbusds.jose.proc.BadJOSEException;


/**
 * Bad JWT exception: the JWT or its claims were rejected.
 */
public class BadJWTException extends BadJOSEException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new bad JWT exception.
	 *
	 * @param message The exception message.
	 */
	public BadJWTException(final String message) {
		super(message);
	}


	/**
	 * Creates a new bad JWT exception.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public BadJWTException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
