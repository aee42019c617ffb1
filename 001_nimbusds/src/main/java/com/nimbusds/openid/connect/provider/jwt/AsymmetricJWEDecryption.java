package com.nimbusds.openid.connect.provider.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * RSA/EC JWE decryption for the OpenID Provider.
 */
@ThreadSafe
class AsymmetricJWEDecryption {


	/**
	 * The RSA decrypters.
	 */
	private final Map<String, RSADecrypter> rsaDecrypters = new HashMap<>();


	/**
	 * The EC decrypters.
	 */
	private final Map<String, ECDHDecrypter> ecDecrypters = new HashMap<>();


	/**
	 * Creates a new OP JWE decryption utility.
	 *
	 * @param opJWKSet The OP JWK set, it will parsed for public and
	 *                 private keys. Must not be {@code null}.
	 */
	AsymmetricJWEDecryption(final JWKSet opJWKSet) {

		// Only RSA keys matching the rotated encryption matcher are used; the cast relies on the
		// matcher selecting RSA keys alone.
		List<JWK> selectedKeys = new JWKSelector(JWKsSpec.OP.RotatedRSAEncryption.KEY_MATCHER).select(opJWKSet);

		for (JWK jwk: selectedKeys) {

			final RSAKey rsaKey = (RSAKey) jwk;
			assert rsaKey.getKeyID() != null;

			try {
				// Keys are indexed by key ID, so a later key with a duplicate ID replaces the
				// earlier one.
				rsaDecrypters.put(rsaKey.getKeyID(), new RSADecrypter(rsaKey));

			} catch (JOSEException e) {
				// One unusable key fails construction as a whole rather than being skipped.
				throw new ProviderException("Couldn't create RSA decrypter: " + e.getMessage(), e);
			}
		}

		if (selectedKeys.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP4001] No RSA decrypters created");
		} else {
			ProviderLoggers.MAIN.info("[OP4001] Created RSA decrypters for RSA JWK IDs {}", rsaDecrypters.keySet());
		}

		// The EC keys are selected separately, so the list variable is reused for the second
		// family.
		selectedKeys = new JWKSelector(JWKsSpec.OP.RotatedECDHEncryption.KEY_MATCHER).select(opJWKSet);

		for (JWK jwk: selectedKeys) {

			final ECKey ecKey = (ECKey) jwk;
			assert ecKey.getKeyID() != null;

			try {
				// As for RSA, a duplicate key ID keeps the last key.
				ecDecrypters.put(ecKey.getKeyID(), new ECDHDecrypter(ecKey));

			} catch (JOSEException e) {
				throw new ProviderException("Couldn't create ECDH decrypter: " + e.getMessage(), e);
			}

		}

		if (selectedKeys.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP4004] No EC decrypters created");
		} else {
			ProviderLoggers.MAIN.info("[OP4004] Created EC decrypters for EC JWK IDs {}", ecDecrypters.keySet());
		}
	}


	/**
	 * Returns an asymmetric decrypter compatible with the specified JWE
	 * header.
	 *
	 * @param alg The JWE algorithm. Must not be {@code null}.
	 * @param kid The key ID, may be {@code null}.
	 *
	 * @return A compatible asymmetric decrypter, {@code null} if none.
	 */
	public @Nullable JWEDecrypter getJWEDecrypter(final JWEAlgorithm alg, final String kid) {

		if (JWEAlgorithm.Family.RSA.contains(alg)) {
			// Lookup is by key ID only; a null or unknown ID gives null.
			return rsaDecrypters.get(kid);
		}

		if (JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
			return ecDecrypters.get(kid);
		}

		// Symmetric JWE algorithm
		return null;
	}
}
