/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * Response of a CIBA backchannel authentication endpoint: an
 * acknowledgement or an error (OpenID CIBA Core, sections 7.3 and 13).
 */
public abstract class CIBAResponse {


	/**
	 * Indicates whether this is a successful response.
	 *
	 * @return {@code true} for an acknowledgement.
	 */
	public abstract boolean indicatesSuccess();


	/**
	 * Returns the HTTP response.
	 *
	 * @return The HTTP response.
	 */
	public abstract HTTPResponse toHTTPResponse();


	/**
	 * Casts this response to an acknowledgement.
	 *
	 * @return The acknowledgement.
	 */
	public CIBARequestAcknowledgement toRequestAcknowledgement() {

		return (CIBARequestAcknowledgement) this;
	}


	/**
	 * Casts this response to an error response.
	 *
	 * @return The error response.
	 */
	public CIBAErrorResponse toErrorResponse() {

		return (CIBAErrorResponse) this;
	}
}
