/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


/**
 * OAuth 2.0 client type (RFC 6749, section 2.1).
 */
public enum ClientType {


	/**
	 * Public client, without credentials.
	 */
	PUBLIC,


	/**
	 * Confidential client, which authenticates.
	 */
	CONFIDENTIAL
}
