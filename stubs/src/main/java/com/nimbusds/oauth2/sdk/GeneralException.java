/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;


/**
 * The base class for OAuth 2.0 exceptions, optionally carrying the error
 * object and what is needed to return an error to the client: its ID,
 * redirection URI, response mode and state.
 */
public class GeneralException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * The error object, {@code null} if not specified.
	 */
	private final ErrorObject error;


	/**
	 * The client ID, {@code null} if not specified.
	 */
	private final ClientID clientID;


	/**
	 * The redirection URI, {@code null} if not specified.
	 */
	private final URI redirectURI;


	/**
	 * The response mode, {@code null} if not specified.
	 */
	private final ResponseMode responseMode;


	/**
	 * The state, {@code null} if not specified.
	 */
	private final State state;


	/**
	 * Creates a new general exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public GeneralException(final String message) {
		this(message, null, null, null, null, null, null);
	}


	/**
	 * Creates a new general exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public GeneralException(final String message, final Throwable cause) {
		this(message, null, null, null, null, null, cause);
	}


	/**
	 * Creates a new general exception with a message taken from the
	 * error description.
	 *
	 * @param error The error object, {@code null} if not specified.
	 */
	public GeneralException(final ErrorObject error) {
		this(error != null ? error.getDescription() : null, error);
	}


	/**
	 * Creates a new general exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param error   The error object, {@code null} if not specified.
	 */
	public GeneralException(final String message, final ErrorObject error) {
		this(message, error, null, null, null, null, null);
	}


	/**
	 * Creates a new general exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 * @param error   The error object, {@code null} if not specified.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public GeneralException(final String message, final ErrorObject error, final Throwable cause) {
		this(message, error, null, null, null, null, cause);
	}


	/**
	 * Creates a new general exception.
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
	public GeneralException(final String message,
				final ErrorObject error,
				final ClientID clientID,
				final URI redirectURI,
				final ResponseMode responseMode,
				final State state) {
		this(message, error, clientID, redirectURI, responseMode, state, null);
	}


	/**
	 * Creates a new general exception.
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
	public GeneralException(final String message,
				final ErrorObject error,
				final ClientID clientID,
				final URI redirectURI,
				final ResponseMode responseMode,
				final State state,
				final Throwable cause) {
		super(message, cause);
		this.error = error;
		this.clientID = clientID;
		this.redirectURI = redirectURI;
		this.responseMode = responseMode;
		this.state = state;
	}


	/**
	 * Returns the error object.
	 *
	 * @return The error object, {@code null} if not specified.
	 */
	public ErrorObject getErrorObject() {
		return error;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID, {@code null} if not specified.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the redirection URI.
	 *
	 * @return The redirection URI, {@code null} if not specified.
	 */
	public URI getRedirectionURI() {
		return redirectURI;
	}


	/**
	 * Returns the response mode.
	 *
	 * @return The response mode, {@code null} if not specified.
	 */
	public ResponseMode getResponseMode() {
		return responseMode;
	}


	/**
	 * Returns the state.
	 *
	 * @return The state, {@code null} if not specified.
	 */
	public State getState() {
		return state;
	}
}
