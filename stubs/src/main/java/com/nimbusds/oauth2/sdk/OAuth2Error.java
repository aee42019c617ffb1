/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;


/**
 * Standard OAuth 2.0 errors (RFC 6749 and the later OAuth 2.0 and OpenID
 * Federation specifications).
 */
@Immutable
public final class OAuth2Error {


	/**
	 * The request is missing a parameter, has an invalid one or is
	 * otherwise malformed (RFC 6749).
	 */
	public static final ErrorObject INVALID_REQUEST = new ErrorObject("invalid_request", "Invalid request", 400);


	/**
	 * The client is not authorised to use the requested grant or response
	 * type (RFC 6749).
	 */
	public static final ErrorObject UNAUTHORIZED_CLIENT = new ErrorObject("unauthorized_client", "Unauthorized client", 400);


	/**
	 * The resource owner or server denied the request (RFC 6749).
	 */
	public static final ErrorObject ACCESS_DENIED = new ErrorObject("access_denied", "Access denied by resource owner or authorization server", 403);


	/**
	 * Unsupported response type (RFC 6749).
	 */
	public static final ErrorObject UNSUPPORTED_RESPONSE_TYPE = new ErrorObject("unsupported_response_type", "Unsupported response type", 400);


	/**
	 * Invalid, unknown or malformed scope (RFC 6749).
	 */
	public static final ErrorObject INVALID_SCOPE = new ErrorObject("invalid_scope", "Invalid, unknown or malformed scope", 400);


	/**
	 * Unexpected server condition (RFC 6749).
	 */
	public static final ErrorObject SERVER_ERROR = new ErrorObject("server_error", "Unexpected server error", 500);


	/**
	 * Client authentication failed (RFC 6749).
	 */
	public static final ErrorObject INVALID_CLIENT = new ErrorObject("invalid_client", "Client authentication failed", 401);


	/**
	 * Invalid, expired or revoked grant (RFC 6749).
	 */
	public static final ErrorObject INVALID_GRANT = new ErrorObject("invalid_grant", "Invalid grant", 400);


	/**
	 * Unsupported grant type (RFC 6749).
	 */
	public static final ErrorObject UNSUPPORTED_GRANT_TYPE = new ErrorObject("unsupported_grant_type", "Unsupported grant type", 400);


	/**
	 * Invalid request URI (RFC 9101, RFC 9126).
	 */
	public static final ErrorObject INVALID_REQUEST_URI = new ErrorObject("invalid_request_uri", "Invalid request URI", 400);


	/**
	 * Invalid request object (RFC 9101).
	 */
	public static final ErrorObject INVALID_REQUEST_OBJECT = new ErrorObject("invalid_request_object", "Invalid request JWT", 400);


	/**
	 * Invalid DPoP proof (RFC 9449).
	 */
	public static final ErrorObject INVALID_DPOP_PROOF = new ErrorObject("invalid_dpop_proof", "Invalid DPoP proof", 400);


	/**
	 * Invalid authorisation details (RFC 9396).
	 */
	public static final ErrorObject INVALID_AUTHORIZATION_DETAILS = new ErrorObject("invalid_authorization_details", "Invalid authorization details", 400);


	/**
	 * No trust anchor is shared with the entity (OpenID Federation).
	 */
	public static final ErrorObject MISSING_TRUST_ANCHOR = new ErrorObject("missing_trust_anchor", "No trusted trust anchor could be found", 400);


	/**
	 * Validation of the entity's trust chain or metadata failed (OpenID
	 * Federation).
	 */
	public static final ErrorObject VALIDATION_FAILED = new ErrorObject("validation_failed", "Validation failed", 400);


	/**
	 * Prevents instantiation.
	 */
	private OAuth2Error() {}
}
