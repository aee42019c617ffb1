/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


/**
 * OpenID Connect authentication response, success or error (OpenID
 * Connect Core 1.0, sections 3.1.2.5 and 3.1.2.6).
 */
public interface AuthenticationResponse {


	/**
	 * Returns {@code true} if the response indicates success.
	 *
	 * @return {@code true} for a success response.
	 */
	boolean indicatesSuccess();


	/**
	 * Casts the response to a success response.
	 *
	 * @return The success response.
	 */
	AuthenticationSuccessResponse toSuccessResponse();
}
