/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


/**
 * Invalid DPoP proof exception (RFC 9449, {@code invalid_dpop_proof}).
 */
public class InvalidDPoPProofException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new invalid DPoP proof exception.
	 *
	 * @param message The message.
	 */
	public InvalidDPoPProofException(final String message) {

		super(message);
	}
}
