/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


import java.security.PublicKey;
import java.util.List;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;


/**
 * Selects the registered credentials of a client for verifying its
 * authentication.
 *
 * @param <T> The context object type.
 */
public interface ClientCredentialsSelector<T> {


	/**
	 * Selects the client secrets for verifying {@code client_secret_basic},
	 * {@code client_secret_post} or {@code client_secret_jwt}
	 * authentication.
	 *
	 * @param claimedClientID The claimed client ID.
	 * @param authMethod      The authentication method.
	 * @param context         The context.
	 *
	 * @return The candidate secrets, empty if none.
	 *
	 * @throws InvalidClientException If the client is invalid.
	 */
	List<Secret> selectClientSecrets(final ClientID claimedClientID,
					 final ClientAuthenticationMethod authMethod,
					 final Context<T> context)
		throws InvalidClientException;


	/**
	 * Selects the public keys for verifying {@code private_key_jwt} or
	 * {@code self_signed_tls_client_auth} authentication.
	 *
	 * @param claimedClientID    The claimed client ID.
	 * @param authMethod         The authentication method.
	 * @param jwsHeader          The JWS header of the assertion,
	 *                           {@code null} for TLS authentication.
	 * @param forceRefresh       {@code true} to force a refresh of a
	 *                           remote JWK set.
	 * @param context            The context.
	 *
	 * @return The candidate public keys, empty if none.
	 *
	 * @throws InvalidClientException If the client is invalid.
	 */
	List<? extends PublicKey> selectPublicKeys(final ClientID claimedClientID,
						   final ClientAuthenticationMethod authMethod,
						   final JWSHeader jwsHeader,
						   final boolean forceRefresh,
						   final Context<T> context)
		throws InvalidClientException;
}
