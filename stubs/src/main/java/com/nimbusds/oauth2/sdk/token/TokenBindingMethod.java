/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


/**
 * Method binding a token to a key of the client.
 */
public enum TokenBindingMethod {


	/**
	 * Proof of possession with DPoP (RFC 9449).
	 */
	DPOP,


	/**
	 * Mutual TLS client certificate binding (RFC 8705).
	 */
	MTLS
}
