/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;


/**
 * Parse exception of an OAuth 2.0 message or part of it, optionally
 * carrying the error object and what is needed to return an error to the
 * client: its ID, redirection URI, response mode and state.
 */
public class ParseException extends GeneralException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public ParseException(final String message) {
		this(message, null, null, null, null, null, null);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public ParseException(final String message, final Throwable cause) {
		this(message, null, null, null, null, null, cause);
	}


	/**
	 * Creates a new parse exception with a message taken from the
	 * error description.
	 *
	 * @param error The error object, {@code null} if not specified.
	 */
	public ParseException(final ErrorObject error) {
		this(error != null ? error.getDescription() : null, error);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param error   The error object, {@code null} if not specified.
	 */
	public ParseException(final String message, final ErrorObject error) {
		this(message, error, null, null, null, null, null);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param error   The error object, {@code null} if not specified.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public ParseException(final String message, final ErrorObject error, final Throwable cause) {
		this(message, error, null, null, null, null, cause);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message      The message, {@code null} if not specified.
	 * @param error        The error object, {@code null} if not specified.
	 * @param clientID     The client ID, {@code null} if not specified.
	 * @param redirectURI  The redirection URI, {@code null} if not
	 *                     specified.
	 * @param responseMode The response mode, {@code null} if not
	 *                     specified.
	 * @param state        The state, {@code null} if not specified.
	 */
	public ParseException(final String message,
				final ErrorObject error,
				final ClientID clientID,
				final URI redirectURI,
				final ResponseMode responseMode,
				final State state) {
		this(message, error, clientID, redirectURI, responseMode, state, null);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message      The message, {@code null} if not specified.
	 * @param error        The error object, {@code null} if not specified.
	 * @param clientID     The client ID, {@code null} if not specified.
	 * @param redirectURI  The redirection URI, {@code null} if not
	 *                     specified.
	 * @param responseMode The response mode, {@code null} if not
	 *                     specified.
	 * @param state        The state, {@code null} if not specified.
	 * @param cause        The cause, {@code null} if not specified.
	 */
	public ParseException(final String message,
				final ErrorObject error,
				final ClientID clientID,
				final URI redirectURI,
				final ResponseMode responseMode,
				final State state,
				final Throwable cause) {
		super(message, error, clientID, redirectURI, responseMode, state, cause);
	}
}
