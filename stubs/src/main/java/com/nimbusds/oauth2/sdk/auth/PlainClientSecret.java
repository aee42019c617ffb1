/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import com.nimbusds.oauth2.sdk.id.ClientID;


/**
 * Base for client authentications that pass the plain client secret,
 * {@code client_secret_basic} and {@code client_secret_post} (RFC 6749,
 * section 2.3.1).
 */
public abstract class PlainClientSecret extends ClientAuthentication {


	/**
	 * The client secret.
	 */
	private final Secret secret;


	/**
	 * Creates a new plain client secret authentication.
	 *
	 * @param method   The method. Must not be {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param secret   The client secret. Must not be {@code null}.
	 */
	protected PlainClientSecret(final ClientAuthenticationMethod method,
				    final ClientID clientID,
				    final Secret secret) {

		super(method, clientID);
		if (secret == null) {
			throw new IllegalArgumentException("The client secret must not be null");
		}
		this.secret = secret;
	}


	/**
	 * Returns the client secret.
	 *
	 * @return The client secret.
	 */
	public Secret getClientSecret() {

		return secret;
	}
}
