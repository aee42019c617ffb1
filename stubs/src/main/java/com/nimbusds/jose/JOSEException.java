/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


/**
 * JOSE processing exception: bad keys, failed cryptographic operations,
 * unsupported algorithms.
 */
public class JOSEException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The exception message.
	 */
	public JOSEException(final String message) {
		super(message);
	}


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
