/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


/**
 * Hints for client authentication verification.
 */
public enum Hint {


	/**
	 * The client has a remote JWK set ({@code jwks_uri}), which may be
	 * fetched again when no key matches.
	 */
	CLIENT_HAS_REMOTE_JWK_SET
}
