/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


/**
 * Access token validation exception: a DPoP-bound access token doesn't
 * match the key of the DPoP proof (RFC 9449, section 7).
 */
public class AccessTokenValidationException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new access token validation exception.
	 *
	 * @param message The message.
	 */
	public AccessTokenValidationException(final String message) {

		super(message);
	}
}
