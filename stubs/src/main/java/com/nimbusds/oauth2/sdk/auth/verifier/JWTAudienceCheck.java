/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


/**
 * The audience check for JWT client authentication assertions.
 */
public enum JWTAudienceCheck {


	/**
	 * Strict: the {@code aud} must be a single value, one of the expected
	 * audience values (the authorisation server issuer).
	 */
	STRICT,


	/**
	 * Legacy: any {@code aud} value may match any of the expected audience
	 * values (issuer, endpoint URIs).
	 */
	LEGACY
}
