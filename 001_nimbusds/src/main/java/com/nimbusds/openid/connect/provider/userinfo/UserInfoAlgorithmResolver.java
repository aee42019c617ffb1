package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.jwt.AbstractAlgorithmResolver;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Algorithm resolver for the UserInfo endpoint.
 */
@ThreadSafe
public class UserInfoAlgorithmResolver extends AbstractAlgorithmResolver {


	/**
	 * Creates a new UserInfo endpoint algorithm resolver.
	 *
	 * @param opMetadata The configured OpenID provider metadata.
	 *                   Must not be {@code null}.
	 */
	public UserInfoAlgorithmResolver(final OIDCProviderMetadata opMetadata) {
		super(opMetadata);
	}


	/**
	 * Resolves the JWS algorithm supported by the server for the UserInfo
	 * responses to the specified client.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The JWS algorithm, {@code null} for unsigned
	 * UserInfo responses.
	 *
	 * @throws ClientMetadataConflictException If a conflict between the
	 *                                         client registration metadata
	 *                                         and the OpenID provider
	 *                                         configuration was detected.
	 */
	@Override
	public @Nullable JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		// Only the client's registered algorithm counts; if none was registered, responses are
		// left unsigned and the provider's algorithm list is never consulted.
		JWSAlgorithm jwsAlg = clientInfo.getOIDCMetadata().getUserInfoJWSAlg();

		if (jwsAlg == null) {
			return null; // unsigned
		}

		// A registered algorithm the provider does not advertise is a conflict; it is never
		// silently replaced by another supported one.
		if (opMetadata.getUserInfoJWSAlgs() == null ||
			! opMetadata.getUserInfoJWSAlgs().contains(jwsAlg)) {

			throw new ClientMetadataConflictException("The registered UserInfo JWS algorithm for client " + clientInfo.getID() + " is not supported: " + jwsAlg);
		}

		return jwsAlg;
	}


	/**
	 * Resolves the JWE algorithm and encryption method specified by the
	 * client for the UserInfo responses.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 *
	 * @return The JWE algorithm and encryption method pair, {@code null}
	 * to indicate unencrypted UserInfo responses.
	 *
	 * @throws ClientMetadataConflictException If a conflict between the
	 *                                         client registration metadata
	 *                                         and the OpenID provider
	 *                                         configuration was detected.
	 */
	@Override
	public @Nullable Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {

		JWEAlgorithm jweAlg = clientInfo.getOIDCMetadata().getUserInfoJWEAlg();

		if (jweAlg == null) {
			return null; // unencrypted JWT
		}

		// A null provider JWE list is treated like an empty one, so every client that registered a
		// JWE algorithm fails here.
		if (opMetadata.getUserInfoJWEAlgs() == null ||
			! opMetadata.getUserInfoJWEAlgs().contains(jweAlg)) {

			throw new ClientMetadataConflictException("The registered UserInfo JWE algorithm for client " + clientInfo.getID() + " is not supported: " + jweAlg);
		}

		// The method is read only after the algorithm passed, so a client with no JWE algorithm is
		// never rejected for its method.
		EncryptionMethod jweEnc = clientInfo.getOIDCMetadata().getUserInfoJWEEnc();

		// A JWE algorithm without a content encryption method cannot form a pair, so this is a
		// conflict rather than falling back to a default.
		if (jweEnc == null) {

			throw new ClientMetadataConflictException("Inconsistent client registration: Missing UserInfo JWE method for client " + clientInfo.getID());
		}

		if (opMetadata.getUserInfoJWEEncs() == null ||
			! opMetadata.getUserInfoJWEEncs().contains(jweEnc)) {

			throw new ClientMetadataConflictException("The registered UserInfo JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}

		// Both halves are checked against the provider lists, so a non-null result always holds
		// two supported values.
		return new ImmutablePair<>(jweAlg, jweEnc);
	}
}
