package com.nimbusds.openid.connect.provider.spi.reg;

/**
 * The type of credential that authorised a client registration request.
 */
public enum AuthorizationCredentialType {


	/**
	 * None, open registration.
	 */
	OPEN,


	/**
	 * Master registration token, for full access to the registrations.
	 */
	MASTER_TOKEN,


	/**
	 * Initial access token, for registering a client (RFC 7591).
	 */
	INITIAL_TOKEN,


	/**
	 * Registration access token, for managing a registered client
	 * (RFC 7592).
	 */
	REGISTRATION_TOKEN
}
