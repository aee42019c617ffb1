/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust;


/**
 * Trust chain resolution exception.
 */
public class ResolveException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new resolve exception.
	 *
	 * @param message The message.
	 */
	public ResolveException(final String message) {
		super(message);
	}


	/**
	 * Creates a new resolve exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public ResolveException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
