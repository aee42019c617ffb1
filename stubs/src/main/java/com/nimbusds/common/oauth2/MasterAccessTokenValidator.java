/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.oauth2;


import jakarta.ws.rs.WebApplicationException;


/**
 * Validator of the master (API) access token that a web API caller passes
 * as an OAuth 2.0 Bearer token (RFC 6750) in the {@code Authorization}
 * header.
 */
public interface MasterAccessTokenValidator {


	/**
	 * Validates the Bearer access token in the specified
	 * {@code Authorization} header value.
	 *
	 * @param authzHeader The {@code Authorization} header value,
	 *                    {@code null} if none.
	 *
	 * @throws WebApplicationException With the HTTP error response to
	 *                                 return, if access is disabled or
	 *                                 the token is missing or invalid.
	 */
	void validateBearerAccessToken(final String authzHeader)
		throws WebApplicationException;
}
