package com.nimbusds.openid.connect.provider.jwkset;


import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

import net.jcip.annotations.Immutable;


/**
 * Specification of the keys in the JWK sets of the OpenID provider /
 * authorisation server and of the key store encryption key. The signing keys
 * of the OpenID provider are specified in {@link CommonSigningSpec}.
 */
@Immutable
public final class JWKsSpec {


	/**
	 * The AES key for encrypting the private parameters of the JWK sets
	 * managed by the key store (at rest).
	 */
	@Immutable
	public static final class KeyStore {


		/**
		 * The supported AES key sizes, 128 and 256 bits (for A128GCM
		 * and A256GCM).
		 */
		public static final Set<Integer> KEY_BIT_SIZES = Set.of(128, 256);


		/**
		 * The error message for an unsupported key size.
		 */
		public static final String UNSUPPORTED_KEY_SIZE_MESSAGE = "The key store AES encryption JWK must be 128 or 256 bits long";


		/**
		 * Matches the key store AES encryption key: key type
		 * {@code oct}, key use {@code enc} or none, 128 to 256 bits,
		 * not revoked.
		 */
		public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.keyUses(KeyUse.ENCRYPTION, null)
			.minKeySize(128)
			.maxKeySize(256)
			.nonRevokedOnly(true)
			.build();


		/**
		 * Prevents instantiation.
		 */
		private KeyStore() {}
	}


	/**
	 * The keys of the OpenID provider / authorisation server JWK set,
	 * other than the signing keys.
	 *
	 * <p>The rotated keys (prefix "Rotated") get new keys put in front of
	 * the set on each rotation, the first key is the current one. The
	 * other keys ({@link HMAC}, {@link SubjectEncryption},
	 * {@link RefreshTokenEncryption}) aren't rotated, since that would
	 * break the pair-wise subjects and the issued refresh tokens; they
	 * are identified by their reserved key IDs.
	 */
	@Immutable
	public static final class OP {


		/**
		 * Rotated RSA encryption keys, of at least 2048 bits, for the
		 * clients to encrypt JWTs (e.g. request objects) to the OpenID
		 * provider with RSA-OAEP-256.
		 */
		@Immutable
		public static final class RotatedRSAEncryption {


			/**
			 * Matches the RSA encryption keys.
			 */
			public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
				.keyType(KeyType.RSA)
				.keyUse(KeyUse.ENCRYPTION)
				.minKeySize(CommonRSASpec.MIN_RSA_KEY_BIT_SIZE)
				.privateOnly(true)
				.build();


			/**
			 * Prevents instantiation.
			 */
			private RotatedRSAEncryption() {}
		}


		/**
		 * Rotated EC encryption keys, for the clients to encrypt JWTs
		 * (e.g. request objects) to the OpenID provider with ECDH-ES.
		 */
		@Immutable
		public static final class RotatedECDHEncryption {


			/**
			 * Matches the EC encryption keys, on the P-256, P-384 or
			 * P-521 curve.
			 */
			public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
				.keyType(KeyType.EC)
				.keyUse(KeyUse.ENCRYPTION)
				.curves(Curve.P_256, Curve.P_384, Curve.P_521)
				.privateOnly(true)
				.build();


			/**
			 * Prevents instantiation.
			 */
			private RotatedECDHEncryption() {}
		}


		/**
		 * Rotated AES keys for the direct ({@code dir}) encryption of
		 * self-contained (JWT-encoded) access tokens: key type
		 * {@code oct}, key use {@code enc}, algorithm {@code dir}.
		 */
		@Immutable
		public static final class RotatedAccessTokenDirectEncryption {


			/**
			 * Matches the access token direct encryption keys. The
			 * keys with a {@link #RESERVED_KEY_IDS reserved key ID}
			 * are excluded by {@link #matches}.
			 */
			public static final JWKMatcher KEY_MATCHER = new JWKMatcher.Builder()
				.keyType(KeyType.OCT)
				.keyUse(KeyUse.ENCRYPTION)
				.algorithm(JWEAlgorithm.DIR)
				.build();


			/**
			 * Returns {@code true} if the specified JWK is an access
			 * token direct encryption key, of any size.
			 *
			 * @param jwk The JWK. Must not be {@code null}.
			 *
			 * @return {@code true} if the JWK matches.
			 */
			public static boolean matches(final JWK jwk) {

				// A reserved-ID key may also be an oct key with use enc and alg dir. Excluding the
				// reserved IDs keeps the non-rotated keys out of the access token key list and out
				// of rotation. Revoked keys are not excluded here.
				return KEY_MATCHER.matches(jwk) && ! RESERVED_KEY_IDS.contains(jwk.getKeyID());
			}


			/**
			 * Loads the access token direct encryption keys for the
			 * specified encryption method, the current key first.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 * @param enc    The encryption method, the key size
			 *               must match its content encryption key
			 *               length (e.g. 128 bits for A128GCM). Must
			 *               not be {@code null}.
			 *
			 * @return The keys, empty list if none.
			 *
			 * @throws JOSEException If a matching key has no key ID.
			 */
			public static List<OctetSequenceKey> loadKeys(final JWKSet jwkSet, final EncryptionMethod enc)
				throws JOSEException {

				// Set order is kept, so the current (front) key comes first. Superseded keys
				// follow it, because revoked keys are not filtered out.
				List<OctetSequenceKey> keys = new LinkedList<>();

				for (JWK jwk: jwkSet.getKeys()) {

					// The size in bits must equal the content key length. With A128GCM a 256-bit
					// key is skipped, not rejected. No match at all gives an empty list.
					if (! matches(jwk) || jwk.size() != enc.cekBitLength()) {
						continue;
					}

					// A matching key without a key ID fails the whole load with a JOSEException
					// instead of being skipped.
					CommonSigningSpec.ensureKeyID(jwk, "access token encryption");
					// The cast holds because the matcher requires key type oct.
					keys.add((OctetSequenceKey) jwk);
				}

				return keys;
			}


			/**
			 * Prevents instantiation.
			 */
			private RotatedAccessTokenDirectEncryption() {}
		}


		/**
		 * The HMAC key, for the JWTs that the OpenID provider signs
		 * for itself with HS256 (e.g. CIBA callback tokens, login hint
		 * tokens): key type {@code oct}, key ID {@code hmac}, at least
		 * 256 bits.
		 */
		@Immutable
		public static final class HMAC {


			/**
			 * The key ID.
			 */
			public static final String KEY_ID = "hmac";


			/**
			 * The minimum key size, in bits.
			 */
			public static final int MIN_KEY_BIT_SIZE = 256;


			/**
			 * Loads the HMAC key.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 *
			 * @return The HMAC key, with JCA algorithm
			 *         {@code HmacSHA256}.
			 *
			 * @throws JOSEException If the key is missing or too
			 *                       short.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				// A null use accepts the HMAC key with any key use or none.
				OctetSequenceKey key = loadSecret(jwkSet, KEY_ID, null, "HMAC");

				// There is only a lower bound, so a 512-bit key is accepted as well.
				if (key.size() < MIN_KEY_BIT_SIZE) {
					throw new JOSEException("The HMAC key with ID " + KEY_ID + " must be at least " + MIN_KEY_BIT_SIZE + " bits");
				}

				// HmacSHA256 is the JCA algorithm name given to the returned SecretKey.
				return key.toSecretKey("HmacSHA256");
			}


			/**
			 * Prevents instantiation.
			 */
			private HMAC() {}
		}


		/**
		 * The AES key for encrypting the pair-wise subjects with
		 * AES-SIV: key type {@code oct}, key use {@code enc}, key ID
		 * {@code subject-encrypt}, 256, 384 or 512 bits.
		 */
		@Immutable
		public static final class SubjectEncryption {


			/**
			 * The key ID.
			 */
			public static final String KEY_ID = "subject-encrypt";


			/**
			 * The supported key sizes, in bits (AES-SIV uses a
			 * double length AES key).
			 */
			public static final Set<Integer> KEY_BIT_SIZES = Set.of(256, 384, 512);


			/**
			 * Loads the subject encryption key.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 *
			 * @return The AES key.
			 *
			 * @throws JOSEException If the key is missing or has an
			 *                       unsupported size.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				OctetSequenceKey key = loadSecret(jwkSet, KEY_ID, KeyUse.ENCRYPTION, "subject encryption");

				// AES-SIV splits the key in two halves, so 256, 384 and 512 bits give 128, 192 and
				// 256-bit AES keys.
				if (! KEY_BIT_SIZES.contains(key.size())) {
					throw new JOSEException("The subject encryption key with ID " + KEY_ID + " must be 256, 384 or 512 bits");
				}

				return key.toSecretKey("AES");
			}


			/**
			 * Prevents instantiation.
			 */
			private SubjectEncryption() {}
		}


		/**
		 * The AES key for the direct encryption of the refresh tokens:
		 * key type {@code oct}, key use {@code enc}, key ID
		 * {@code refresh-token-encrypt}, 128, 192 or 256 bits (for
		 * A128GCM, A192GCM and A256GCM).
		 */
		@Immutable
		public static final class RefreshTokenEncryption {


			/**
			 * The key ID.
			 */
			public static final String KEY_ID = "refresh-token-encrypt";


			/**
			 * The supported key sizes, in bits.
			 */
			public static final Set<Integer> KEY_BIT_SIZES = Set.of(128, 192, 256);


			/**
			 * Loads the refresh token encryption key.
			 *
			 * @param jwkSet The JWK set. Must not be {@code null}.
			 *
			 * @return The AES key.
			 *
			 * @throws JOSEException If the key is missing or has an
			 *                       unsupported size.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				OctetSequenceKey key = loadSecret(jwkSet, KEY_ID, KeyUse.ENCRYPTION, "refresh token encryption");

				// 128, 192 and 256 bits are the key lengths of A128GCM, A192GCM and A256GCM.
				if (! KEY_BIT_SIZES.contains(key.size())) {
					throw new JOSEException("The refresh token encryption key with ID " + KEY_ID + " must be 128, 192 or 256 bits");
				}

				return key.toSecretKey("AES");
			}


			/**
			 * Prevents instantiation.
			 */
			private RefreshTokenEncryption() {}
		}


		/**
		 * The reserved key IDs of the keys that aren't rotated.
		 */
		public static final Set<String> RESERVED_KEY_IDS = Set.of(
			HMAC.KEY_ID,
			SubjectEncryption.KEY_ID,
			RefreshTokenEncryption.KEY_ID
		);


		/**
		 * Loads the non-revoked secret key with the specified ID.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 * @param kid    The key ID. Must not be {@code null}.
		 * @param use    The required key use, {@code null} to accept
		 *               any.
		 * @param kind   The key kind, for the error message.
		 *
		 * @return The secret key.
		 *
		 * @throws JOSEException If not found.
		 */
		private static OctetSequenceKey loadSecret(final JWKSet jwkSet,
							   final String kid,
							   final KeyUse use,
							   final String kind)
			throws JOSEException {

			// Because of nonRevokedOnly, a revoked reserved key is reported as missing.
			JWKMatcher.Builder builder = new JWKMatcher.Builder()
				.keyType(KeyType.OCT)
				.keyID(kid)
				.nonRevokedOnly(true);

			if (use != null) {
				builder = builder.keyUse(use);
			}

			// If several non-revoked keys share the ID, the first one in set order is used.
			List<JWK> matches = new JWKSelector(builder.build()).select(jwkSet);

			if (matches.isEmpty()) {
				throw new JOSEException("Missing " + kind + " key: key type oct" + (use != null ? ", use " + use : "") + ", ID " + kid);
			}

			// The cast holds because the matcher requires key type oct.
			return (OctetSequenceKey) matches.get(0);
		}


		/**
		 * Prevents instantiation.
		 */
		private OP() {}
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsSpec() {}
}
