package com.nimbusds.keystore;

/**
 * JWK set length exceeds limit imposed by the key store exception.
 */
public class JWKSetLengthExceedsStoreLimitException extends Exception {
	
	
	/**
	 * Keep this value stable for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 *
	 * @param lengthLimit The max length limit (character count).
	 */
	public JWKSetLengthExceedsStoreLimitException(final int lengthLimit) {
		// The limit is a character count, matching KeyStore.JWK_SET_MAX_CHAR_LENGTH.
		super("The JWK set exceeds the maximum store limit of " + lengthLimit + " characters");
	}

	
	/**
	 * This private constructor lets withProposal carry over a finished message without rebuilding
	 * it.
	 */
	private JWKSetLengthExceedsStoreLimitException(final String message) {
		super(message);
	}

	
	/**
	 * Returns a copy of this exception with the proposal appended to
	 * the message.
	 *
	 * @param proposal The proposal text to append.
	 *
	 * @return The new exception.
	 */
	public JWKSetLengthExceedsStoreLimitException withProposal(final String proposal) {
		// The proposal is appended with no separator, so it must bring its own leading space or
		// punctuation.
		return new JWKSetLengthExceedsStoreLimitException(getMessage() + proposal);
	}
}
