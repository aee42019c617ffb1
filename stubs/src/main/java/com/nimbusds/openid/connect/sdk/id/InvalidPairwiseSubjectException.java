/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.id;


/**
 * Invalid pair-wise subject: the subject couldn't be decoded.
 */
public class InvalidPairwiseSubjectException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new invalid pair-wise subject exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public InvalidPairwiseSubjectException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
