package com.nimbusds.authzstore.expended;


/**
 * The types of expended (used up) tokens.
 */
public enum ExpendedTokenType {


	/**
	 * Single-use access token, e.g. an initial client registration
	 * token.
	 */
	ACCESS_TOKEN,


	/**
	 * Client assertion JWT for {@code client_secret_jwt}
	 * authentication.
	 */
	CLIENT_SECRET_JWT,


	/**
	 * Client assertion JWT for {@code private_key_jwt} authentication.
	 */
	PRIVATE_KEY_JWT
}
