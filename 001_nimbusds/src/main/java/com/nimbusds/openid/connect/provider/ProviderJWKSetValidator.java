/*
 * Checks JWK sets at startup by loading the keys each use needs and doing a test sign-and-verify
 * with the signing keys. Any JOSEException from loading or signing is rethrown as a
 * ProviderException. Both public methods share the RSA step: load the rotated RS256 signing keys,
 * reject an empty result, then test each key. The OP check also requires every key to carry a kid
 * and a use. After RSA it tests the EC and EdDSA signing keys and loads the encryption, HMAC,
 * subject and refresh token keys.
 */
package com.nimbusds.openid.connect.provider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.loader.PKCS11Utils;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.openid.connect.provider.jwkset.validator.SigningJWKValidator;

import java.security.Provider;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provider JWK set validator.
 */
public class ProviderJWKSetValidator {
	
	
	/**
	 * Validates a JWK set intended to support federations.
	 *
	 * @param federationJWKSet The federation JWK set. Must not be
	 *                         {@code null}.
	 *
	 * @throws ProviderException If the JWK set is invalid.
	 */
	public static void validateForFederation(final JWKSet federationJWKSet)
		throws ProviderException {
		
		try {
			List<RSAKey> rsaJWKs = CommonSigningSpec.RotatedRSASigning.loadKeys(federationJWKSet, JWSAlgorithm.RS256);
			// Rejects a set in which the loader finds no RS256 signing key, so at least one RSA
			// key is always required.
			if (rsaJWKs.isEmpty()) {
				throw new ProviderException("Invalid OP JWK set: Missing RSA signing key(s)");
			}
			
			for (RSAKey jwk: rsaJWKs) {
				
				// Holds the key store's JCA provider for a PKCS#11 key and null for any other key.
				// The BouncyCastle provider is always passed as the verifying provider.
				Provider jcaSignProvider = resolvePKCS11ProviderIfPresent(jwk);
				
				SigningJWKValidator.testSignAndVerify(jwk, jcaSignProvider, BouncyCastleProviderSingleton.getInstance());
			}
			
			
		} catch (JOSEException e) {
			throw new ProviderException("Invalid federation JWK set: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Validates a JWK set intended for use by an OpenID Connect provider
	 * (OP).
	 *
	 * @param opJWKSet The OP JWK set. Must not be {@code null}.
	 *
	 * @throws ProviderException If the JWK set is invalid.
	 */
	public static void validateForOP(final JWKSet opJWKSet)
		throws ProviderException {
		
		// Gives an empty set its own message. Without it, the set would pass the per-key loop and
		// fail later on the missing RSA key.
		if (opJWKSet.getKeys().isEmpty()) {
			throw new ProviderException("Invalid OP JWK set: No keys found");
		}
		
		// These checks cover every key in the set, not just signing keys, and they run before any
		// key is loaded.
		for (JWK jwk: opJWKSet.getKeys()) {
			
			if (StringUtils.isBlank(jwk.getKeyID())) {
				throw new ProviderException("Invalid OP JWK set: All keys must specify a key identifier (\"kid\")");
			}
			
			if (jwk.getKeyUse() == null) {
				throw new ProviderException("Invalid OP JWK set: All keys must specify a key use (\"use\")");
			}
		}
		
		try {
			List<RSAKey> rsaJWKs = CommonSigningSpec.RotatedRSASigning.loadKeys(opJWKSet, JWSAlgorithm.RS256);
			if (rsaJWKs.isEmpty()) {
				throw new ProviderException("Invalid OP JWK set: Missing RSA signing key(s)");
			}
			
			for (RSAKey jwk: rsaJWKs) {
				
				Provider jcaSignProvider = resolvePKCS11ProviderIfPresent(jwk);
				
				SigningJWKValidator.testSignAndVerify(jwk, jcaSignProvider, BouncyCastleProviderSingleton.getInstance());
			}
			
			
			// Tries each EC JWS algorithm in turn. A set with no EC keys gives empty lists and
			// passes this step.
			for (JWSAlgorithm alg: JWSAlgorithm.Family.EC) {
			
				List<ECKey> ecJWKs = CommonSigningSpec.RotatedECSigning.loadKeys(opJWKSet, alg);
				for (ECKey jwk: ecJWKs) {
					Provider jcaSignProvider = resolvePKCS11ProviderIfPresent(jwk);
					// The BouncyCastle fallback applies only when no PKCS#11 provider was found,
					// so hardware-held secp256k1 keys still sign with their own key store
					// provider.
					if (jcaSignProvider == null && Curve.SECP256K1.equals(jwk.getCurve())) {
						// secp256k1 signing falls back to BouncyCastle
						jcaSignProvider = BouncyCastleProviderSingleton.getInstance();
					}
					SigningJWKValidator.testSignAndVerify(jwk, jcaSignProvider, BouncyCastleProviderSingleton.getInstance());
				}
			}
			
			List<OctetKeyPair> okpJWKs = CommonSigningSpec.RotatedEdDSASigning.loadKeys(opJWKSet);
			for (OctetKeyPair jwk: okpJWKs) {
				// The single-argument overload is used here, so no provider is chosen for EdDSA
				// keys.
				SigningJWKValidator.testSignAndVerify(jwk);
			}
			
			CommonSigningSpec.RotatedEdDSASigning.loadKeys(opJWKSet);
			
			// The loaded keys are discarded. Only a JOSEException thrown while loading changes the
			// outcome.
			JWKsSpec.OP.RotatedAccessTokenDirectEncryption.loadKeys(opJWKSet, EncryptionMethod.A128GCM);
			
			JWKsSpec.OP.HMAC.loadKey(opJWKSet);
			JWKsSpec.OP.SubjectEncryption.loadKey(opJWKSet);
			JWKsSpec.OP.RefreshTokenEncryption.loadKey(opJWKSet);
			
		} catch (JOSEException e) {
			throw new ProviderException("Invalid OP JWK set: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns null for non-PKCS#11 keys, and callers pass that null through as the signing
	 * provider.
	 */
	private static @Nullable Provider resolvePKCS11ProviderIfPresent(final JWK jwk) {
		
		Provider jcaProvider = null;
		
		if (PKCS11Utils.isPKCS11Key(jwk)) {
			jcaProvider = jwk.getKeyStore().getProvider();
		}
		
		return jcaProvider;
	}
	
	
	/**
	 * Private constructor.
	 */
	private ProviderJWKSetValidator() {}
}
