package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the resolvers of the JWS and JWE algorithms with which the
 * OpenID Provider secures the JWTs it issues to a client (ID tokens,
 * UserInfo responses, JARM responses), from the client registration and
 * the provider metadata.
 */
public abstract class AbstractAlgorithmResolver {


	/**
	 * The OpenID Provider metadata.
	 */
	protected final OIDCProviderMetadata opMetadata;


	/**
	 * Creates a new algorithm resolver.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	protected AbstractAlgorithmResolver(final OIDCProviderMetadata opMetadata) {

		// Fails at construction rather than at the first resolve call.
		this.opMetadata = Objects.requireNonNull(opMetadata);
	}


	/**
	 * Resolves the JWS algorithm for the specified client.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The JWS algorithm, {@code null} if the JWT is not to be
	 *         signed.
	 *
	 * @throws ClientMetadataConflictException If the registered
	 *                                         algorithm is not supported.
	 */
	public abstract @Nullable JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException;


	/**
	 * Resolves the JWE algorithm and encryption method for the specified
	 * client.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The JWE algorithm and encryption method, {@code null} if
	 *         the JWT is not to be encrypted.
	 *
	 * @throws ClientMetadataConflictException If the registered
	 *                                         algorithm or method is not
	 *                                         supported or missing.
	 */
	public abstract @Nullable Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException;
}
