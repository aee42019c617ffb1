package com.nimbusds.openid.connect.provider.jwt;

/**
 * Thrown on a conflict between the registered metadata of a client and the
 * OpenID Provider configuration or capabilities, for example a registered
 * JWS algorithm that the provider doesn't support, or an encryption
 * algorithm without a client key to encrypt to.
 */
public class ClientMetadataConflictException extends Exception {


	/**
	 * Exceptions are Serializable, so the class declares a fixed version ID.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new client metadata conflict exception.
	 *
	 * @param message The message. Must not be {@code null}.
	 */
	public ClientMetadataConflictException(final String message) {

		// The message is shown in the error returned for the client, so it should name the
		// conflicting metadata.
		super(message);
	}
}
