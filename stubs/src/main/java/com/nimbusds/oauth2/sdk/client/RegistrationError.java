/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import com.nimbusds.oauth2.sdk.ErrorObject;


/**
 * Client registration error codes (RFC 7591, section 3.2.2).
 */
public final class RegistrationError {


	/**
	 * A redirection URI is invalid.
	 */
	public static final ErrorObject INVALID_REDIRECT_URI =
		new ErrorObject("invalid_redirect_uri", "Invalid redirection URI(s)", 400);


	/**
	 * A client metadata value is invalid.
	 */
	public static final ErrorObject INVALID_CLIENT_METADATA =
		new ErrorObject("invalid_client_metadata", "Invalid client metadata field", 400);


	/**
	 * Prevents public instantiation.
	 */
	private RegistrationError() { }
}
