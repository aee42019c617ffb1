package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;

import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * EC JWS signing and verification for the OpenID Provider.
 */
@ThreadSafe
public final class ECSigning extends JWSSigning {


	/**
	 * The EC JWK feeders. Keyed by JWS signing algorithm.
	 */
	private final Map<JWSAlgorithm, SigningJWKFeeder<ECKey>> ecJWKFeeders = new HashMap<>();


	/**
	 * The EC public keys. Keyed by key ID.
	 */
	private final Map<String,ECPublicKey> ecPublicKeys = new HashMap<>();


	/**
	 * Creates a new OP EC JWS signer and verifier.
	 *
	 * @param opJWKSet The OP JWK set, it will parsed for public and
	 *                 private keys. Must not be {@code null}.
	 */
	ECSigning(final JWKSet opJWKSet) {

		// Keys are grouped per EC algorithm so each algorithm gets its own rotating feeder.
		for (JWSAlgorithm alg: JWSAlgorithm.Family.EC) {

			final List<JWK> selectedJWKs =
				new JWKSelector(CommonSigningSpec.RotatedECSigning.createKeyMatcher(alg)).select(opJWKSet);

			if (selectedJWKs.isEmpty()) {
				continue;
			}

			final List<ECKey> ecJWKMatches = new LinkedList<>();

			for (JWK jwk: selectedJWKs) {

				ECKey ecKey = (ECKey)jwk;

				ecJWKMatches.add(ecKey);

				try {
					// Public keys are kept across all algorithms by ID, so verification needs only
					// the key ID; a repeated ID keeps the last key.
					ecPublicKeys.put(ecKey.getKeyID(), ecKey.toECPublicKey());
				} catch (JOSEException e) {
					// A key that can't yield a public key fails construction.
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}

			// Only algorithms with at least one key get a feeder; others yield no signer.
			ecJWKFeeders.put(alg, new SigningJWKFeeder<>(ecJWKMatches));
		}

		if (ecPublicKeys.isEmpty()) {
			ProviderLoggers.MAIN.debug("[OP4005] No public / private EC keys found");
		} else {
			ProviderLoggers.MAIN.debug("[OP4005] Found public / private EC keys with IDs {}", ecPublicKeys.keySet());
		}
	}


	@Override
	public Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm alg) {

		SigningJWKFeeder<ECKey> jwkFeeder = ecJWKFeeders.get(alg);

		if (jwkFeeder == null) {
			// No key for this algorithm, so the caller must treat null as unsupported.
			return null;
		}

		// The feeder picks which of the rotated keys signs.
		ECKey ecJWK = jwkFeeder.getJWK();

		ECDSASigner signer;
		try {
			signer = new ECDSASigner(ecJWK);
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}

		// For PKCS #11 token keys, we need to manually specify the provider
		enablePKCS11ProviderIfRequired(signer, ecJWK);

		// Without a provider set, use BouncyCastle for JWS ES256K signature
		// ops
		if (signer.getJCAContext().getProvider() == null && JWSAlgorithm.ES256K.equals(alg)) {
			// An explicitly set provider, such as for PKCS #11 keys, is left as is.
			signer.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
		}

		return new ImmutablePair<>(ecJWK, signer);
	}


	@Override
	public JWSVerifier getJWSVerifier(final String kid) {

		if (kid == null) {
			return null;
		}

		ECPublicKey ecKeyCandidate = ecPublicKeys.get(kid);

		if (ecKeyCandidate == null) {
			return null;
		}

		try {
			JWSVerifier verifier = new ECDSAVerifier(ecKeyCandidate);
			// Verification always uses BouncyCastle, covering ES256K as well as the other EC
			// algorithms.
			verifier.getJCAContext().setProvider(BouncyCastleProviderSingleton.getInstance());
			return verifier;
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
