/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.store;


/**
 * Unchecked exception for a store failure.
 */
public class StoreException extends RuntimeException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new store exception.
	 *
	 * @param message The message.
	 */
	public StoreException(final String message) {

		super(message);
	}


	/**
	 * Creates a new store exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public StoreException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
