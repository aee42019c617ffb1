package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.SigningJWKFeeder;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * RSA JWS signing and verification for the OpenID Provider (RS256, PS256
 * etc).
 */
@ThreadSafe
final class RSASigning extends JWSSigning {


	/**
	 * The RSA JWK feeders. Keyed by JWS signing algorithm.
	 */
	private final Map<JWSAlgorithm, SigningJWKFeeder<RSAKey>> rsaJWKFeeders = new HashMap<>();


	/**
	 * The RSA public keys. Keyed by key ID.
	 */
	private final Map<String,RSAPublicKey> rsaPublicKeys = new HashMap<>();


	/**
	 * Creates a new OP RSA JWS signer and verifier.
	 *
	 * @param opJWKSet The OP JWK set, it will parsed for public and
	 *                 private keys. Must not be {@code null}.
	 */
	RSASigning(final JWKSet opJWKSet) {

		// Every RSA family algorithm gets its own key list, but the public keys of all algorithms
		// share one map keyed by key ID, so verifier lookup needs only the kid.
		for (JWSAlgorithm alg: JWSAlgorithm.Family.RSA) {

			final List<RSAKey> rsaJWKs;
			try {
				rsaJWKs = CommonSigningSpec.RotatedRSASigning.loadKeys(opJWKSet, alg);
				for (RSAKey rsaKey: rsaJWKs) {
					rsaPublicKeys.put(rsaKey.getKeyID(), rsaKey.toRSAPublicKey());
				}
			} catch (JOSEException e) {
				// A key that fails to load or convert aborts construction instead of being
				// skipped.
				throw new IllegalArgumentException(e.getMessage(), e);
			}

			// Algorithms without keys get no feeder, so getJWSSigner returns null for them.
			if (! rsaJWKs.isEmpty()) {
				rsaJWKFeeders.put(alg, new SigningJWKFeeder<>(rsaJWKs));
			}
		}

		if (rsaPublicKeys.isEmpty()) {
			ProviderLoggers.MAIN.debug("[OP4007] No public / private RSA keys found");
		} else {
			ProviderLoggers.MAIN.debug("[OP4007] Found public / private RSA keys with IDs {}", rsaPublicKeys.keySet());
		}
	}


	@Override
	public @Nullable Pair<JWK, JWSSigner> getJWSSigner(final JWSAlgorithm alg) {

		SigningJWKFeeder<RSAKey> jwkFeeder = rsaJWKFeeders.get(alg);

		if (jwkFeeder == null) {
			return null;
		}

		// The feeder picks which of the algorithm's keys signs; a new signer is built on each
		// call.
		RSAKey rsaJWK = jwkFeeder.getJWK();

		RSASSASigner signer;
		try {
			signer = new RSASSASigner(rsaJWK);
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}

		// For PKCS #11 token keys, we need to manually specify the provider
		enablePKCS11ProviderIfRequired(signer, rsaJWK);

		return new ImmutablePair<>(rsaJWK, signer);
	}


	@Override
	public @Nullable JWSVerifier getJWSVerifier(final @Nullable String kid) {

		// Lookup is by key ID only, so a JWS without a kid gets no verifier here.
		if (kid == null) {
			return null;
		}

		RSAPublicKey publicKey = rsaPublicKeys.get(kid);

		if (publicKey == null) {
			return null;
		}

		return new RSASSAVerifier(publicKey);
	}
}
