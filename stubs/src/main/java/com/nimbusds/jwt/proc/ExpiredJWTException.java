/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jwt.proc;


/**
 * Expired JWT exception: the {@code exp} time has passed.
 */
public class ExpiredJWTException extends BadJWTException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new expired JWT exception.
	 *
	 * @param message The exception message.
	 */
	public ExpiredJWTException(final String message) {
		super(message);
	}
}
