package com.nimbusds.openid.connect.provider.clientauth;

/**
 * The type of a client making a request, as resolved at an endpoint.
 */
public enum ClientType {


	/**
	 * Confidential client, registered for and successfully passed
	 * client authentication.
	 */
	CONFIDENTIAL,


	/**
	 * Public client, registered with the {@code none} authentication
	 * method.
	 */
	PUBLIC,


	/**
	 * Unidentified client, no client ID in the request.
	 */
	UNIDENTIFIED
}
