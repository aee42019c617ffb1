/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * Response of a client registration or configuration endpoint: client
 * information or an error (RFC 7591, section 3.2, RFC 7592, section 3).
 */
public abstract class ClientRegistrationResponse {


	/**
	 * Indicates whether this is a successful response.
	 *
	 * @return {@code true} for client information.
	 */
	public abstract boolean indicatesSuccess();


	/**
	 * Returns the HTTP response.
	 *
	 * @return The HTTP response.
	 */
	public abstract HTTPResponse toHTTPResponse();
}
