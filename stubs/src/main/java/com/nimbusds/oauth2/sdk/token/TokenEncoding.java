/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


/**
 * Access token encoding.
 */
public enum TokenEncoding {


	/**
	 * An identifier (key) of the authorisation kept by the server.
	 */
	IDENTIFIER,


	/**
	 * Self-contained, e.g. a signed JWT.
	 */
	SELF_CONTAINED
}
