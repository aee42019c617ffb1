/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Map;

import net.jcip.annotations.Immutable;


/**
 * Standard OAuth 2.0 errors (RFC 6749 and the later OAuth 2.0 and OpenID
 * Federation specifications). The constants are of this class, so that a
 * changed copy of one (e.g. with another description) is typed
 * {@code OAuth2Error} too.
 */
@Immutable
public final class OAuth2Error extends ErrorObject {


	private static final long serialVersionUID = 1L;


	/**
	 * The request is missing a parameter, has an invalid one or is
	 * otherwise malformed (RFC 6749).
	 */
	public static final OAuth2Error INVALID_REQUEST = new OAuth2Error("invalid_request", "Invalid request", 400);


	/**
	 * The client is not authorised to use the requested grant or response
	 * type (RFC 6749).
	 */
	public static final OAuth2Error UNAUTHORIZED_CLIENT = new OAuth2Error("unauthorized_client", "Unauthorized client", 400);


	/**
	 * The resource owner or server denied the request (RFC 6749).
	 */
	public static final OAuth2Error ACCESS_DENIED = new OAuth2Error("access_denied", "Access denied by resource owner or authorization server", 403);


	/**
	 * Unsupported response type (RFC 6749).
	 */
	public static final OAuth2Error UNSUPPORTED_RESPONSE_TYPE = new OAuth2Error("unsupported_response_type", "Unsupported response type", 400);


	/**
	 * Invalid, unknown or malformed scope (RFC 6749).
	 */
	public static final OAuth2Error INVALID_SCOPE = new OAuth2Error("invalid_scope", "Invalid, unknown or malformed scope", 400);


	/**
	 * Unexpected server condition (RFC 6749).
	 */
	public static final OAuth2Error SERVER_ERROR = new OAuth2Error("server_error", "Unexpected server error", 500);


	/**
	 * Client authentication failed (RFC 6749).
	 */
	public static final OAuth2Error INVALID_CLIENT = new OAuth2Error("invalid_client", "Client authentication failed", 401);


	/**
	 * Invalid, expired or revoked grant (RFC 6749).
	 */
	public static final OAuth2Error INVALID_GRANT = new OAuth2Error("invalid_grant", "Invalid grant", 400);


	/**
	 * Unsupported grant type (RFC 6749).
	 */
	public static final OAuth2Error UNSUPPORTED_GRANT_TYPE = new OAuth2Error("unsupported_grant_type", "Unsupported grant type", 400);


	/**
	 * Invalid request URI (RFC 9101, RFC 9126).
	 */
	public static final OAuth2Error INVALID_REQUEST_URI = new OAuth2Error("invalid_request_uri", "Invalid request URI", 400);


	/**
	 * Invalid request object (RFC 9101).
	 */
	public static final OAuth2Error INVALID_REQUEST_OBJECT = new OAuth2Error("invalid_request_object", "Invalid request JWT", 400);


	/**
	 * Invalid DPoP proof (RFC 9449).
	 */
	public static final OAuth2Error INVALID_DPOP_PROOF = new OAuth2Error("invalid_dpop_proof", "Invalid DPoP proof", 400);


	/**
	 * Invalid authorisation details (RFC 9396).
	 */
	public static final OAuth2Error INVALID_AUTHORIZATION_DETAILS = new OAuth2Error("invalid_authorization_details", "Invalid authorization details", 400);


	/**
	 * No trust anchor is shared with the entity (OpenID Federation).
	 */
	public static final OAuth2Error MISSING_TRUST_ANCHOR = new OAuth2Error("missing_trust_anchor", "No trusted trust anchor could be found", 400);


	/**
	 * Validation of the entity's trust chain or metadata failed (OpenID
	 * Federation).
	 */
	public static final OAuth2Error VALIDATION_FAILED = new OAuth2Error("validation_failed", "Validation failed", 400);


	/**
	 * Creates a new error.
	 */
	private OAuth2Error(final String code, final String description, final int httpStatusCode) {
		this(code, description, httpStatusCode, null, null);
	}


	/**
	 * Creates a new error.
	 */
	private OAuth2Error(final String code,
			    final String description,
			    final int httpStatusCode,
			    final URI uri,
			    final Map<String,String> customParams) {
		super(code, description, httpStatusCode, uri, customParams);
	}


	/**
	 * In the library, OAuth2Error only holds these constants, typed ErrorObject, and cannot be
	 * instantiated, so copies made there are plain ErrorObject, unlike these overrides.
	 */
	@Override
	public OAuth2Error setDescription(final String description) {
		return new OAuth2Error(getCode(), description, getHTTPStatusCode(), getURI(), getCustomParams());
	}


	@Override
	public OAuth2Error appendDescription(final String text) {
		String d = getDescription() != null ? getDescription() + text : text;
		return new OAuth2Error(getCode(), d, getHTTPStatusCode(), getURI(), getCustomParams());
	}


	@Override
	public OAuth2Error setHTTPStatusCode(final int httpStatusCode) {
		return new OAuth2Error(getCode(), getDescription(), httpStatusCode, getURI(), getCustomParams());
	}


	@Override
	public OAuth2Error setURI(final URI uri) {
		return new OAuth2Error(getCode(), getDescription(), getHTTPStatusCode(), uri, getCustomParams());
	}


	@Override
	public OAuth2Error setCustomParams(final Map<String,String> customParams) {
		return new OAuth2Error(getCode(), getDescription(), getHTTPStatusCode(), getURI(), customParams);
	}
}
