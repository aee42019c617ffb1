package com.nimbusds.openid.connect.provider.jwkset;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;


/**
 * Specification of the rotated signing keys, common to the OpenID provider /
 * authorisation server and the federation entity JWK sets.
 *
 * <p>Signing keys of a kind are rotated by putting the new key in front of
 * the JWK set. The first matching key is therefore the current one, used to
 * sign; the following ones, typically revoked as superseded, remain for
 * verifying the signatures made before the rotation. For this reason the
 * matchers don't look at the key revocation.
 *
 * <p>A signing key must be private, have a key ID ({@code kid}), and a key use
 * ({@code use}) of {@code sig} or no key use.
 */
@Immutable
public final class CommonSigningSpec {


	/**
	 * Rotated RSA signing keys, of at least 2048 bits, for the RSASSA
	 * JWS algorithms (RS256, PS256 etc).
	 */
	@Immutable
	public static final class RotatedRSASigning {


		/**
		 * Matches the RSA signing keys, for any RSA JWS algorithm.
		 */
		public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
			.keyType(KeyType.RSA)
			.keyUses(KeyUse.SIGNATURE, null)
			.privateOnly(true)
			.build();


		/**
		 * Creates a matcher for the RSA signing keys for the specified
		 * JWS algorithm: keys with no {@code alg} or with the specified
		 * one.
		 *
		 * @param alg The RSA JWS algorithm. Must not be {@code null}.
		 *
		 * @return The JWK matcher.
		 */
		private static JWKMatcher createKeyMatcher(final JWSAlgorithm alg) {

			// Keys without alg also match, so one unlabelled RSA key can serve RS256 and PS256
			// alike.
			return new JWKMatcher.Builder()
				.keyType(KeyType.RSA)
				.keyUses(KeyUse.SIGNATURE, null)
				.algorithms(alg, null)
				.privateOnly(true)
				.build();
		}


		/**
		 * Loads the RSA signing keys for the specified JWS algorithm,
		 * the current key first.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 * @param alg    The RSA JWS algorithm. Must not be
		 *               {@code null}.
		 *
		 * @return The RSA signing keys, empty list if none or the
		 *         algorithm isn't an RSA one.
		 *
		 * @throws JOSEException If a matching key has no key ID or is
		 *                       shorter than 2048 bits.
		 */
		public static List<RSAKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm alg)
			throws JOSEException {

			// A list keeps the JWK set order, with the current key first.
			List<RSAKey> keys = new LinkedList<>();

			// A non-RSA algorithm returns an empty list before any key is selected.
			if (! JWSAlgorithm.Family.RSA.contains(alg)) {
				return keys;
			}

			// The selector keeps the JWK set order, so the first key returned is the current
			// signing key.
			for (JWK jwk: new JWKSelector(createKeyMatcher(alg)).select(jwkSet)) {

				// The key ID is checked before the size, so a short key without a kid reports the
				// missing kid.
				ensureKeyID(jwk, "RSA signing");

				// size() is the modulus length in bits. A key under 2048 bits fails the whole load
				// rather than being skipped, even when it is only a superseded key kept for
				// verification.
				if (jwk.size() < CommonRSASpec.MIN_RSA_KEY_BIT_SIZE) {
					throw new JOSEException("The RSA signing key with ID " + jwk.getKeyID() + " must be at least " + CommonRSASpec.MIN_RSA_KEY_BIT_SIZE + " bits");
				}

				// The matcher admits only RSA keys, so this cast holds.
				keys.add((RSAKey) jwk);
			}

			return keys;
		}


		/**
		 * Prevents instantiation.
		 */
		private RotatedRSASigning() {}
	}


	/**
	 * Rotated EC signing keys, for the ECDSA JWS algorithms: ES256 on
	 * the P-256 curve, ES384 on P-384, ES512 on P-521 and ES256K on
	 * secp256k1.
	 */
	@Immutable
	public static final class RotatedECSigning {


		/**
		 * Creates a matcher for the EC signing keys for the specified
		 * JWS algorithm: keys on the curve of the algorithm, with no
		 * {@code alg} or with the specified one.
		 *
		 * @param alg The EC JWS algorithm. Must not be {@code null}.
		 *
		 * @return The JWK matcher.
		 */
		public static JWKMatcher createKeyMatcher(final JWSAlgorithm alg) {

			// The curve filter matters for keys without alg. Without it, a P-384 key would match
			// ES256 through the null alg.
			Set<Curve> curves = JWSAlgorithm.Family.EC.contains(alg) ? Curve.forJWSAlgorithm(alg) : Set.of();

			return new JWKMatcher.Builder()
				.keyType(KeyType.EC)
				.keyUses(KeyUse.SIGNATURE, null)
				.algorithms(alg, null)
				.curves(curves)
				.privateOnly(true)
				.build();
		}


		/**
		 * Loads the EC signing keys for the specified JWS algorithm,
		 * the current key first.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 * @param alg    The EC JWS algorithm. Must not be
		 *               {@code null}.
		 *
		 * @return The EC signing keys, empty list if none or the
		 *         algorithm isn't an EC one.
		 *
		 * @throws JOSEException If a matching key has no key ID.
		 */
		public static List<ECKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm alg)
			throws JOSEException {

			List<ECKey> keys = new LinkedList<>();

			for (JWK jwk: new JWKSelector(createKeyMatcher(alg)).select(jwkSet)) {
				ensureKeyID(jwk, "EC signing");
				// The matcher admits only EC keys, so this cast holds.
				keys.add((ECKey) jwk);
			}

			return keys;
		}


		/**
		 * Prevents instantiation.
		 */
		private RotatedECSigning() {}
	}


	/**
	 * Rotated EdDSA signing keys, on the Ed25519 curve.
	 */
	@Immutable
	public static final class RotatedEdDSASigning {


		/**
		 * Matches the Ed25519 signing keys.
		 */
		public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
			.keyType(KeyType.OKP)
			.keyUses(KeyUse.SIGNATURE, null)
			.algorithms(JWSAlgorithm.EdDSA, null)
			.curve(Curve.Ed25519)
			.privateOnly(true)
			.build();


		/**
		 * Loads the Ed25519 signing keys, the current key first.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 *
		 * @return The Ed25519 signing keys, empty list if none.
		 *
		 * @throws JOSEException If a matching key has no key ID.
		 */
		public static List<OctetKeyPair> loadKeys(final JWKSet jwkSet)
			throws JOSEException {

			List<OctetKeyPair> keys = new LinkedList<>();

			// Matching keys come back in JWK set order, so the current Ed25519 key is first.
			for (JWK jwk: new JWKSelector(KEY_MATCHER).select(jwkSet)) {
				ensureKeyID(jwk, "EdDSA signing");
				// The matcher admits only OKP keys on Ed25519, so this cast holds.
				keys.add((OctetKeyPair) jwk);
			}

			return keys;
		}


		/**
		 * Prevents instantiation.
		 */
		private RotatedEdDSASigning() {}
	}


	/**
	 * Ensures the specified JWK has a key ID.
	 *
	 * @param jwk  The JWK. Must not be {@code null}.
	 * @param kind The key kind, for the error message.
	 *
	 * @throws JOSEException If the key ID is missing or blank.
	 */
	static void ensureKeyID(final JWK jwk, final String kind)
		throws JOSEException {

		// A blank kid counts as missing, e.g. " " fails the same as null.
		if (jwk.getKeyID() == null || jwk.getKeyID().isBlank()) {
			throw new JOSEException("Missing key ID (kid) of " + kind + " key");
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private CommonSigningSpec() {}
}
