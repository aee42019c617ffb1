/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


/**
 * Serialisation exception of an OAuth 2.0 message.
 */
public class SerializeException extends RuntimeException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new serialisation exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public SerializeException(final String message) {
		super(message);
	}


	/**
	 * Creates a new serialisation exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public SerializeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
