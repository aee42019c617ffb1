package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

/**
 * Invalid client exception for a client authentication method or JWS
 * algorithm that is not enabled at the OpenID Provider. Its message is
 * returned to the client as the error description.
 */
public class UnsupportedClientAuthenticationException extends InvalidClientException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new exception for an unsupported client authentication
	 * method.
	 *
	 * @param method The client authentication method. Must not be
	 *               {@code null}.
	 */
	public UnsupportedClientAuthenticationException(final ClientAuthenticationMethod method) {

		// This message becomes the error description sent to the client, so it holds only the
		// method name, e.g. "Unsupported client authentication method: client_secret_basic".
		super("Unsupported client authentication method: " + method);
	}


	/**
	 * Creates a new exception for an unsupported client authentication
	 * JWS algorithm.
	 *
	 * @param jwsAlg The JWS algorithm. Must not be {@code null}.
	 */
	public UnsupportedClientAuthenticationException(final JWSAlgorithm jwsAlg) {

		// Same pattern for an algorithm that isn't enabled, e.g. "Unsupported client
		// authentication JWS algorithm: HS256".
		super("Unsupported client authentication JWS algorithm: " + jwsAlg);
	}
}
