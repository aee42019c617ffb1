/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util.singleuse;


/**
 * Thrown when an object meant for single use was already used.
 */
public class AlreadyUsedException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new already used exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public AlreadyUsedException(final String message) {
		super(message);
	}
}
