/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


/**
 * Key source exception, thrown when keys couldn't be retrieved for a
 * JOSE object.
 */
public class KeySourceException extends JOSEException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new key source exception.
	 *
	 * @param message The exception message.
	 */
	public KeySourceException(final String message) {
		super(message);
	}


	/**
	 * Creates a new key source exception.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public KeySourceException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
