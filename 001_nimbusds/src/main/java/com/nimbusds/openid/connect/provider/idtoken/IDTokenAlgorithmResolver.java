package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwt.AbstractAlgorithmResolver;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID token algorithms resolver.
 */
@ThreadSafe
public class IDTokenAlgorithmResolver extends AbstractAlgorithmResolver {


	/**
	 * Resolves the default ID token JWS algorithm for the specified
	 * OpenID Provider metadata.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 *
	 * @return The default JWS algorithm for signed ID tokens.
	 */
	public static JWSAlgorithm resolveDefaultIDTokenJWSAlg(final OIDCProviderMetadata opMetadata) {

		// The first algorithm in the OP metadata list is the default, so the order of that list
		// matters.
		List<JWSAlgorithm> jwsAlgs = opMetadata.getIDTokenJWSAlgs();

		// A null or empty list fails here, which also makes the constructor fail.
		if (CollectionUtils.isEmpty(jwsAlgs)) {
			throw new IllegalArgumentException("The OpenID provider metadata must specify at least one JWS algorithm for ID tokens");
		}

		final JWSAlgorithm firstJWSAlg = jwsAlgs.get(0);

		// The list may contain null entries. Only the first one is checked.
		if (firstJWSAlg == null) {
			throw new IllegalArgumentException("The first JWS algorithm must not be null");
		}

		return firstJWSAlg;
	}


	/**
	 * The default ID token JWS algorithm.
	 */
	private final JWSAlgorithm defaultIDTokenJWSAlg;


	/**
	 * Creates a new ID token algorithm resolver.
	 *
	 * @param opMetadata The OpenID Provider metadata. Must not be
	 *                   {@code null}.
	 */
	public IDTokenAlgorithmResolver(final OIDCProviderMetadata opMetadata) {

		super(opMetadata);
		// The default is resolved once here and kept for the life of the resolver.
		defaultIDTokenJWSAlg = resolveDefaultIDTokenJWSAlg(opMetadata);
	}


	/**
	 * Gets the default JWS algorithm for signed ID tokens from the
	 * supplied {@link #IDTokenAlgorithmResolver(OIDCProviderMetadata)
	 * OpenID Provider metadata}.
	 *
	 * @return The default JWS algorithm.
	 */
	public JWSAlgorithm getDefaultIDTokenJWSAlg() {

		return defaultIDTokenJWSAlg;
	}
	
	
	/**
	 * Resolves the desired JWS algorithm for the specified client 
	 * registration.
	 *
	 * @param clientInfo The client information, from registration,
	 *                   statement or PAR request. Not {@code null}.
	 *
	 * @return The desired JWS algorithm if the client has registered
	 *         one supported by the OpenID Provider or the default (see
	 *         {@link #IDTokenAlgorithmResolver(OIDCProviderMetadata)}
	 *         if the client registration has omitted the JWS
	 *         algorithm.
	 *
	 * @throws ClientMetadataConflictException If the registered ID
	 *                                         token JWS algorithm is
	 *                                         not supported by the
	 *                                         OpenID Provider.
	 */
	@Override
	public JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getIDTokenJWSAlg();
		
		// A missing registration is not an error. It is logged and the default is used.
		if (jwsAlg == null) {
			ProviderLoggers.AUTHZ.warn("[OP4003] Client has no registered ID token JWS algorithm: client_id={}",
				LogSanitizer.sanitize(clientInfo.getID()));
			return defaultIDTokenJWSAlg;
		}
		
		// The constructor has already rejected a null or empty OP list. A registered algorithm
		// absent from the list is a conflict, not a fallback to the default.
		if (! opMetadata.getIDTokenJWSAlgs().contains(jwsAlg)) {
			throw new ClientMetadataConflictException(
				"The registered ID token JWS algorithm for client " +
				clientInfo.getID() +
				" is not supported: " +
				jwsAlg);
		}
		
		return jwsAlg;
	}
	
	
	/**
	 * Resolves the desired JWE algorithm and encryption method for
	 * the specified client registration.
	 *
	 * @param clientInfo The client information, from registration,
	 *                   statement or PAR request. Not {@code null}.
	 *
	 * @return The desired JWE algorithm and encryption method if the
	 *         client has registered JWE algorithms supported by the
	 *         OpenID Provider.
	 *
	 * @throws ClientMetadataConflictException If the requested JWE
	 *                                         algorithm or method is
	 *                                         not supported by the
	 *                                         OpenID Provider.
	 */
	@Override
	public @Nullable Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		JWEAlgorithm jweAlg = clientInfo.getOIDCMetadata().getIDTokenJWEAlg();
		
		// No JWE algorithm means a plain signed token. Any registered encryption method is then
		// ignored.
		if (jweAlg == null) {
			// Plain unencrypted
			return null;
		}
		
		// A null OP list means no ID token encryption is supported, so any registered algorithm
		// conflicts.
		if (opMetadata.getIDTokenJWEAlgs() == null || ! opMetadata.getIDTokenJWEAlgs().contains(jweAlg)) {
			throw new ClientMetadataConflictException(
				"The registered ID token JWE algorithm for client "
				+ clientInfo.getID()
				+ " is not supported: " +
				jweAlg);
		}
		
		EncryptionMethod jweEnc = clientInfo.getOIDCMetadata().getIDTokenJWEEnc();
		
		// An algorithm without a method is rejected, not defaulted.
		if (jweEnc == null) {
			throw new ClientMetadataConflictException("Inconsistent client registration: " +
				"Missing ID token JWE method for client " +
				clientInfo.getID());
		}
		
		if (opMetadata.getIDTokenJWEEncs() == null || ! opMetadata.getIDTokenJWEEncs().contains(jweEnc)) {
			throw new ClientMetadataConflictException(
				"The registered ID token JWE method for client "
				+ clientInfo.getID()
				+ " is not supported: " +
				jweEnc);
		}
		
		// Both values have passed the OP checks at this point.
		return new ImmutablePair<>(jweAlg, jweEnc);
	}
}
