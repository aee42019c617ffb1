package com.nimbusds.openid.connect.provider.authz.jarm;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.jwt.AbstractAlgorithmResolver;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWS / JWE algorithm resolver for JARM.
 */
@ThreadSafe
public class JARMAlgorithmResolver extends AbstractAlgorithmResolver {
	
	
	/**
	 * Creates a new authorisation JWT algorithm resolver.
	 *
	 * @param opMetadata The OpenID Connect Provider (OP) metadata. Must
	 *                   not be {@code null}.
	 */
	public JARMAlgorithmResolver(final OIDCProviderMetadata opMetadata) {
		// Stores the OP metadata as opMetadata, which both resolve methods check client
		// preferences against.
		super(opMetadata);
	}
	
	
	@Override
	public JWSAlgorithm resolveJWSAlg(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		JWSAlgorithm jwsAlg = clientInfo.getMetadata().getAuthorizationJWSAlg();
		
		if (jwsAlg == null) {
			
			// Fall back to default RS256
			jwsAlg = JWSAlgorithm.RS256;
			
			// Relies on the OP always advertising at least one JARM JWS alg; with assertions off,
			// a null list fails on the next line and an empty list fails at get(0).
			assert CollectionUtils.isNotEmpty(opMetadata.getAuthorizationJWSAlgs());
			
			// With no client preference, RS256 wins if the OP lists it, otherwise the OP's first
			// listed alg, so the result is always something the OP supports.
			if (opMetadata.getAuthorizationJWSAlgs().contains(jwsAlg)) {
				// RS256 is supported by OP
				return jwsAlg;
			} else {
				// Use the first alg supported by the OP
				return opMetadata.getAuthorizationJWSAlgs().get(0);
			}
		}
		
		// Client defined preferred JWS alg, check support at provider
		if (opMetadata.getAuthorizationJWSAlgs() != null && opMetadata.getAuthorizationJWSAlgs().contains(jwsAlg)) {
			// All good, client preference confirmed
			return jwsAlg;
		} else {
			// An explicit client choice is never swapped for an OP default; an unsupported or
			// unlisted alg is a registration conflict.
			throw new ClientMetadataConflictException("The registered JARM JWS algorithm for client "
				+ clientInfo.getID() + " is not supported: " + jwsAlg);
		}
	}
	
	
	@Override
	public @Nullable Pair<JWEAlgorithm, EncryptionMethod> resolveJWEAlgs(final OIDCClientInformation clientInfo)
		throws ClientMetadataConflictException {
		
		JWEAlgorithm jweAlg = clientInfo.getMetadata().getAuthorizationJWEAlg();
		
		// No registered JWE alg means the response is signed only, and the registered enc method
		// is then never checked.
		if (jweAlg == null) {
			return null; // JWS only
		}
		
		// Check client pref and consistency
		
		if (opMetadata.getAuthorizationJWEAlgs() == null || ! opMetadata.getAuthorizationJWEAlgs().contains(jweAlg)) {
			throw new ClientMetadataConflictException("The registered JARM JWE algorithm for client "
				+ clientInfo.getID() + " is not supported: " + jweAlg);
		}
		
		EncryptionMethod jweEnc = clientInfo.getMetadata().getAuthorizationJWEEnc();
		
		if (jweEnc == null) {
			// A JWE alg without an enc method cannot build a JWE header, so the registration is
			// rejected, not given a default.
			throw new ClientMetadataConflictException("Inconsistent client registration: Missing JARM JWE method for client " + clientInfo.getID());
		}
		
		if (opMetadata.getAuthorizationJWEEncs() == null || ! opMetadata.getAuthorizationJWEEncs().contains(jweEnc)) {
			throw new ClientMetadataConflictException("The registered JARM JWE method for client " + clientInfo.getID() + " is not supported: " + jweEnc);
		}
		
		// Reached only when both the alg and the enc method are listed by the OP.
		return new ImmutablePair<>(jweAlg, jweEnc);
	}
}
