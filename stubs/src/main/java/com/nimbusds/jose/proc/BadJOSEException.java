/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.proc;


/**
 * Bad JOSE object exception: the object was rejected, e.g. for a bad
 * signature or no matching key.
 */
public class BadJOSEException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new bad JOSE exception.
	 *
	 * @param message The exception message.
	 */
	public BadJOSEException(final String message) {
		super(message);
	}


	/**
	 * Creates a new bad JOSE exception.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public BadJOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
