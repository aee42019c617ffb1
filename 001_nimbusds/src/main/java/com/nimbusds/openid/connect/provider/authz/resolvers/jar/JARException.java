package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;

/**
 * Base exception for an invalid request JWT or request URI (JAR, RFC
 * 9101).
 */
public abstract class JARException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new JAR exception.
	 *
	 * @param message The message.
	 */
	protected JARException(final String message) {
		super(message);
	}
	
	
	/**
	 * Returns the OAuth 2.0 error object for this exception.
	 *
	 * @return The error object.
	 */
	public abstract ErrorObject getErrorObject();
	
	
	/**
	 * Returns this exception as a general exception for the specified
	 * authorisation request, for an error response to the client
	 * redirection URI.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return The general exception.
	 */
	public GeneralException toGeneralException(final AuthorizationRequest authzRequest) {
		
		// Carries the client ID, redirection URI, implied response mode and state, so the error
		// can go back to the client. A message "bad aud" makes the description end in ": bad aud".
		return new GeneralException(
			getMessage(),
			getErrorObject().appendDescription(": " + getMessage()),
			authzRequest.getClientID(),
			authzRequest.getRedirectionURI(),
			authzRequest.impliedResponseMode(),
			authzRequest.getState());
	}
}
