package com.nimbusds.sessionstore;

/**
 * Thrown when a new subject session can't be created because the subject
 * has used up their quota of sessions.
 */
public class SessionQuotaException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new session quota exception.
	 *
	 * @param message The message.
	 */
	public SessionQuotaException(final String message) {
		// Carries only a message, with no cause.
		super(message);
	}
}
