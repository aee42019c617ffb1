package com.nimbusds.openid.connect.provider.jwkset.gen;


import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.openid.connect.provider.jwkset.CommonSigningSpec;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;


/**
 * Generator of the JWK sets of the OpenID provider / authorisation server
 * and of the OpenID Federation entity, and of the new keys for their
 * rotation.
 *
 * <p>The generated keys get random key IDs ({@code kid}) of four
 * alphanumeric characters, unique within the JWK set, except the
 * non-rotated keys of the OpenID provider which get their
 * {@link JWKsSpec.OP#RESERVED_KEY_IDS reserved key IDs}.
 *
 * <p>Rotation puts a new key of each rotated kind in front of the JWK set,
 * where it becomes the current key, and revokes the previous non-revoked
 * keys of that kind with reason {@link KeyRevocation.Reason#SUPERSEDED
 * superseded}. The superseded keys stay in the JWK set to verify and
 * decrypt the objects secured before the rotation, until they are removed.
 */
@ThreadSafe
public final class JWKsGenerator {


	/**
	 * Generator of the OpenID provider / authorisation server JWK set.
	 *
	 * <p>The rotated keys, in this order:
	 *
	 * <ul>
	 *     <li>RSA signing key, of the specified bit size (unless
	 *         {@link OPKeyArgs#noRSASigning()}).
	 *     <li>EC signing keys on the P-256, P-384 and P-521 curves, and
	 *         on secp256k1 if {@link OPKeyArgs#includeSECP256K1()}.
	 *     <li>Ed25519 signing key (unless {@link OPKeyArgs#noEdDSA()}).
	 *     <li>RSA encryption key, of the specified bit size.
	 *     <li>EC encryption key on the P-256 curve.
	 *     <li>128-bit AES key for the direct encryption of access
	 *         tokens.
	 * </ul>
	 *
	 * <p>The non-rotated keys: 256-bit HMAC key, 256-bit AES-SIV subject
	 * encryption key, 256-bit AES refresh token encryption key.
	 *
	 * <p>The asymmetric keys get a self-signed X.509 certificate if the
	 * {@link X509CertArgs} ask for it.
	 */
	@ThreadSafe
	public static final class OP {


		/**
		 * Generates a new OpenID provider / authorisation server JWK
		 * set.
		 *
		 * @param args The key arguments. Must not be {@code null}.
		 * @param log  Consumer of the generation messages, for logging.
		 *             Must not be {@code null}.
		 *
		 * @return The JWK set.
		 *
		 * @throws JOSEException If a key couldn't be generated.
		 */
		public static JWKSet generate(final OPKeyArgs args, final Consumer<String> log)
			throws JOSEException {

			// The reserved IDs are always seeded into the used set. This matters because "hmac" is
			// itself four characters from the ID alphabet and could otherwise be drawn at random.
			KeyIDs keyIDs = new KeyIDs(null);

			List<JWK> keys = new LinkedList<>();

			// The rotated keys go first, in the order of rotatedKinds, so the set starts with the
			// current keys. The non-rotated keys are appended after them.
			for (Kind kind: rotatedKinds(args)) {
				JWK jwk = kind.generator().generate(keyIDs.next());
				keys.add(jwk);
				log.accept("Generated " + describe(kind, jwk));
			}

			// These secret keys get no alg, so the access token matcher, which requires alg dir,
			// doesn't pick them up. 256 bits meets the HMAC minimum.
			OctetSequenceKey hmac = generateSecret(256, KeyUse.SIGNATURE, null, JWKsSpec.OP.HMAC.KEY_ID);
			keys.add(hmac);
			log.accept("Generated " + hmac.size() + " bit HMAC key with ID " + hmac.getKeyID());

			// 256 bits is the smallest AES-SIV size accepted by SubjectEncryption.loadKey.
			OctetSequenceKey subjectEnc = generateSecret(256, KeyUse.ENCRYPTION, null, JWKsSpec.OP.SubjectEncryption.KEY_ID);
			keys.add(subjectEnc);
			log.accept("Generated " + subjectEnc.size() + " bit AES subject encryption key with ID " + subjectEnc.getKeyID());

			// 256 bits matches A256GCM.
			OctetSequenceKey refreshTokenEnc = generateSecret(256, KeyUse.ENCRYPTION, null, JWKsSpec.OP.RefreshTokenEncryption.KEY_ID);
			keys.add(refreshTokenEnc);
			log.accept("Generated " + refreshTokenEnc.size() + " bit AES refresh token encryption key with ID " + refreshTokenEnc.getKeyID());

			return new JWKSet(keys);
		}


		/**
		 * Generates new rotated keys and puts them in front of the
		 * specified OpenID provider / authorisation server JWK set.
		 * The previous keys of the rotated kinds are revoked as
		 * superseded, the non-rotated keys are kept as they are.
		 *
		 * @param jwkSet The current JWK set. Must not be {@code null}.
		 * @param args   The key arguments. Must not be {@code null}.
		 * @param log    Consumer of the generation messages, for
		 *               logging. Must not be {@code null}.
		 *
		 * @return The new JWK set.
		 *
		 * @throws JOSEException If a key couldn't be generated.
		 */
		public static JWKSet generateAndPrefixNewRotatingKeys(final JWKSet jwkSet,
								      final OPKeyArgs args,
								      final Consumer<String> log)
			throws JOSEException {

			return rotate(jwkSet, rotatedKinds(args), log);
		}


		/**
		 * Returns the rotated key kinds for the specified arguments.
		 */
		private static List<Kind> rotatedKinds(final OPKeyArgs args) {

			// All asymmetric kinds share the same certificate arguments.
			final X509CertArgs certArgs = args.x509CertArgs();

			List<Kind> kinds = new LinkedList<>();

			if (! args.noRSASigning()) {
				kinds.add(new Kind(
					"RSA signing",
					CommonSigningSpec.RotatedRSASigning.KEY_MATCHER::matches,
					kid -> generateRSA(args.rsaKeyBitSize(), KeyUse.SIGNATURE, kid, certArgs)));
			}

			// The list is copied into a mutable list because List.of is immutable and ES256K may
			// be appended.
			List<JWSAlgorithm> ecAlgs = new LinkedList<>(List.of(JWSAlgorithm.ES256, JWSAlgorithm.ES384, JWSAlgorithm.ES512));
			if (args.includeSECP256K1()) {
				ecAlgs.add(JWSAlgorithm.ES256K);
			}

			for (JWSAlgorithm alg: ecAlgs) {
				// Each of these algorithms maps to a single curve, for example ES256 to P-256 and
				// ES256K to secp256k1.
				Curve crv = Curve.forJWSAlgorithm(alg).iterator().next();
				kinds.add(new Kind(
					"EC " + crv + " signing",
					CommonSigningSpec.RotatedECSigning.createKeyMatcher(alg)::matches,
					kid -> generateEC(crv, KeyUse.SIGNATURE, kid, certArgs)));
			}

			if (! args.noEdDSA()) {
				kinds.add(new Kind(
					"Ed25519 signing",
					CommonSigningSpec.RotatedEdDSASigning.KEY_MATCHER::matches,
					kid -> generateEd25519(kid, certArgs)));
			}

			kinds.add(new Kind(
				"RSA encryption",
				JWKsSpec.OP.RotatedRSAEncryption.KEY_MATCHER::matches,
				kid -> generateRSA(args.rsaKeyBitSize(), KeyUse.ENCRYPTION, kid, certArgs)));

			kinds.add(new Kind(
				"EC " + Curve.P_256 + " encryption",
				JWKsSpec.OP.RotatedECDHEncryption.KEY_MATCHER::matches,
				kid -> generateEC(Curve.P_256, KeyUse.ENCRYPTION, kid, certArgs)));

			// At 128 bits this key is only loaded for A128GCM, because loadKeys requires the key
			// size to equal the CEK length.
			kinds.add(new Kind(
				"AES access token encryption",
				JWKsSpec.OP.RotatedAccessTokenDirectEncryption::matches,
				kid -> generateSecret(128, KeyUse.ENCRYPTION, JWEAlgorithm.DIR, kid)));

			return kinds;
		}


		/**
		 * Prevents instantiation.
		 */
		private OP() {}
	}


	/**
	 * Generator of the OpenID Federation entity JWK set, with signing
	 * keys only: RSA, EC (P-256) and / or EdDSA (Ed25519), as the
	 * {@link OFKeyArgs} specify. All keys are rotated.
	 */
	@ThreadSafe
	public static final class Federation {


		/**
		 * Generates a new OpenID Federation entity JWK set.
		 *
		 * @param args The key arguments. Must not be {@code null}.
		 * @param log  Consumer of the generation messages, for logging.
		 *             Must not be {@code null}.
		 *
		 * @return The JWK set.
		 *
		 * @throws JOSEException If a key couldn't be generated.
		 */
		public static JWKSet generate(final OFKeyArgs args, final Consumer<String> log)
			throws JOSEException {

			KeyIDs keyIDs = new KeyIDs(null);

			List<JWK> keys = new LinkedList<>();

			for (Kind kind: rotatedKinds(args)) {
				JWK jwk = kind.generator().generate(keyIDs.next());
				keys.add(jwk);
				log.accept("Generated " + describe(kind, jwk));
			}

			return new JWKSet(keys);
		}


		/**
		 * Generates new signing keys of the kinds that the arguments
		 * specify and puts them in front of the specified OpenID
		 * Federation entity JWK set. The previous keys of the same
		 * kinds are revoked as superseded.
		 *
		 * @param jwkSet The current JWK set. Must not be {@code null}.
		 * @param args   The key arguments. Must not be {@code null}.
		 * @param log    Consumer of the generation messages, for
		 *               logging. Must not be {@code null}.
		 *
		 * @return The new JWK set.
		 *
		 * @throws JOSEException If a key couldn't be generated.
		 */
		public static JWKSet generateAndPrefixNewRotatingKeys(final JWKSet jwkSet,
								      final OFKeyArgs args,
								      final Consumer<String> log)
			throws JOSEException {

			return rotate(jwkSet, rotatedKinds(args), log);
		}


		/**
		 * Returns the key kinds for the specified arguments.
		 */
		private static List<Kind> rotatedKinds(final OFKeyArgs args) {

			List<Kind> kinds = new LinkedList<>();

			if (args.includeRSA()) {
				kinds.add(new Kind(
					"RSA signing",
					CommonSigningSpec.RotatedRSASigning.KEY_MATCHER::matches,
					kid -> generateRSA(args.rsaKeyBitSize(), KeyUse.SIGNATURE, kid, X509CertArgs.NONE)));
			}

			if (args.includeEC()) {
				kinds.add(new Kind(
					"EC " + args.ecCurve() + " signing",
					CommonSigningSpec.RotatedECSigning.createKeyMatcher(JWSAlgorithm.ES256)::matches,
					kid -> generateEC(args.ecCurve(), KeyUse.SIGNATURE, kid, X509CertArgs.NONE)));
			}

			if (args.includeEdDSA()) {
				kinds.add(new Kind(
					"Ed25519 signing",
					CommonSigningSpec.RotatedEdDSASigning.KEY_MATCHER::matches,
					kid -> generateEd25519(kid, X509CertArgs.NONE)));
			}

			return kinds;
		}


		/**
		 * Prevents instantiation.
		 */
		private Federation() {}
	}


	/**
	 * Generator of a key for a key ID.
	 */
	@FunctionalInterface
	private interface KeyGenerator {


		/**
		 * Generates a key.
		 *
		 * @param kid The key ID. Must not be {@code null}.
		 *
		 * @return The key.
		 *
		 * @throws JOSEException If the generation failed.
		 */
		JWK generate(final String kid)
			throws JOSEException;
	}


	/**
	 * A rotated key kind.
	 *
	 * @param description The description, for the log messages.
	 * @param matcher     Matches the keys of this kind.
	 * @param generator   Generates a new key of this kind.
	 */
	private record Kind(String description, Predicate<JWK> matcher, KeyGenerator generator) {}


	/**
	 * Unique random key IDs.
	 */
	private static final class KeyIDs {


		/**
		 * There are 62 characters and 4 positions, giving 62^4 = 14,776,336 possible IDs.
		 */
		private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


		private final Set<String> used = new HashSet<>(JWKsSpec.OP.RESERVED_KEY_IDS);


		KeyIDs(final JWKSet jwkSet) {
			if (jwkSet != null) {
				// Existing IDs are reserved too, including those of revoked keys still in the set.
				jwkSet.getKeys().forEach(jwk -> used.add(jwk.getKeyID()));
			}
		}


		String next() {
			String kid;
			do {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 4; i++) {
					sb.append(CHARS.charAt(SECURE_RANDOM.nextInt(CHARS.length())));
				}
				kid = sb.toString();
			} while (! used.add(kid));
			return kid;
		}
	}


	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Generates a new key of each specified kind, puts them in front of
	 * the JWK set and revokes the non-revoked keys of the same kinds as
	 * superseded.
	 */
	private static JWKSet rotate(final JWKSet jwkSet, final List<Kind> kinds, final Consumer<String> log)
		throws JOSEException {

		// The set's IDs are seeded so the new keys can't reuse the ID of a superseded key that is
		// still present.
		KeyIDs keyIDs = new KeyIDs(jwkSet);

		List<JWK> keys = new LinkedList<>();

		// New keys are added before the old ones, which makes each new key the current one of its
		// kind.
		for (Kind kind: kinds) {
			JWK jwk = kind.generator().generate(keyIDs.next());
			keys.add(jwk);
			log.accept("Generated new " + describe(kind, jwk));
		}

		// All keys revoked in one rotation share a single revocation time, at seconds precision.
		KeyRevocation superseded = new KeyRevocation(DateUtils.nowWithSecondsPrecision(), KeyRevocation.Reason.SUPERSEDED);

		for (JWK jwk: jwkSet.getKeys()) {

			// An already revoked key keeps its original revocation unchanged. A reserved ID is
			// never revoked, even if a matcher would accept the key.
			if (jwk.getKeyRevocation() != null || JWKsSpec.OP.RESERVED_KEY_IDS.contains(jwk.getKeyID())) {
				keys.add(jwk);
				continue;
			}

			// Only the first matching kind counts. A key of a kind not being rotated, such as an
			// RSA signing key when noRSASigning is set, stays non-revoked.
			Kind kind = kinds.stream().filter(k -> k.matcher().test(jwk)).findFirst().orElse(null);

			if (kind == null) {
				keys.add(jwk);
				continue;
			}

			// The revoked copy takes the place of the old key, after the new keys.
			keys.add(jwk.toRevokedJWK(superseded));
			log.accept("Revoked superseded " + kind.description() + " key with ID " + jwk.getKeyID());
		}

		return new JWKSet(keys);
	}


	/**
	 * Describes a generated key, for the log messages.
	 */
	private static String describe(final Kind kind, final JWK jwk) {

		// The size is in bits, for example 2048 for an RSA key or 256 for a P-256 key.
		return kind.description() + " key with ID " + jwk.getKeyID() + " (" + jwk.size() + " bits" + (jwk.getX509CertChain() != null ? ", self-signed X.509 certificate" : "") + ")";
	}


	/**
	 * Generates an RSA key.
	 */
	private static RSAKey generateRSA(final int bitSize, final KeyUse use, final String kid, final X509CertArgs certArgs)
		throws JOSEException {

		KeyPair keyPair;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(bitSize, SECURE_RANDOM);
			keyPair = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate RSA key: " + e.getMessage(), e);
		}

		RSAKey.Builder builder = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic())
			.privateKey((RSAPrivateKey) keyPair.getPrivate())
			.keyUse(use)
			.keyID(kid);

		X509Certificate cert = createX509Cert(keyPair, null, use, certArgs);

		if (cert != null) {
			builder = builder
				.x509CertChain(toX509CertChain(cert))
				.x509CertSHA256Thumbprint(X509CertUtils.computeSHA256Thumbprint(cert));
		}

		return builder.build();
	}


	/**
	 * Generates an EC key.
	 */
	private static ECKey generateEC(final Curve crv, final KeyUse use, final String kid, final X509CertArgs certArgs)
		throws JOSEException {

		KeyPair keyPair;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			// The JCA needs the curve's standard name. secp256k1 may fail here if no provider
			// supports it.
			gen.initialize(new ECGenParameterSpec(crv.getStdName()), SECURE_RANDOM);
			keyPair = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate EC " + crv + " key: " + e.getMessage(), e);
		}

		ECKey.Builder builder = new ECKey.Builder(crv, (ECPublicKey) keyPair.getPublic())
			.privateKey((ECPrivateKey) keyPair.getPrivate())
			.keyUse(use)
			.keyID(kid);

		X509Certificate cert = createX509Cert(keyPair, crv, use, certArgs);

		if (cert != null) {
			builder = builder
				.x509CertChain(toX509CertChain(cert))
				.x509CertSHA256Thumbprint(X509CertUtils.computeSHA256Thumbprint(cert));
		}

		return builder.build();
	}


	/**
	 * Generates an Ed25519 signing key.
	 */
	private static OctetKeyPair generateEd25519(final String kid, final X509CertArgs certArgs)
		throws JOSEException {

		KeyPair keyPair;
		try {
			// Ed25519 has a fixed size, so no initialize call is needed.
			keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate Ed25519 key: " + e.getMessage(), e);
		}

		// The raw 32 byte keys end the X.509 and the PKCS#8 encodings
		byte[] x = lastBytes(keyPair.getPublic().getEncoded(), 32);
		byte[] d = lastBytes(keyPair.getPrivate().getEncoded(), 32);

		OctetKeyPair.Builder builder = new OctetKeyPair.Builder(Curve.Ed25519, Base64URL.encode(x))
			.d(Base64URL.encode(d))
			.keyUse(KeyUse.SIGNATURE)
			.keyID(kid);

		X509Certificate cert = createX509Cert(keyPair, null, KeyUse.SIGNATURE, certArgs);

		if (cert != null) {
			builder = builder
				.x509CertChain(toX509CertChain(cert))
				.x509CertSHA256Thumbprint(X509CertUtils.computeSHA256Thumbprint(cert));
		}

		return builder.build();
	}


	/**
	 * Returns the last bytes of an encoding.
	 */
	private static byte[] lastBytes(final byte[] encoded, final int length)
		throws JOSEException {

		// This check keeps copyOfRange from getting a negative start index. The message names
		// Ed25519 because Ed25519 is the only caller.
		if (encoded == null || encoded.length < length) {
			throw new JOSEException("Unexpected Ed25519 key encoding");
		}

		return Arrays.copyOfRange(encoded, encoded.length - length, encoded.length);
	}


	/**
	 * Generates a secret (symmetric) key.
	 */
	private static OctetSequenceKey generateSecret(final int bitSize, final KeyUse use, final Algorithm alg, final String kid) {

		// The size is given in bits, for example 256 bits gives 32 bytes. Callers pass multiples
		// of 8.
		byte[] secret = new byte[bitSize / 8];
		SECURE_RANDOM.nextBytes(secret);

		OctetSequenceKey.Builder builder = new OctetSequenceKey.Builder(secret)
			.keyUse(use)
			.keyID(kid);

		// Only the access token key passes an alg (dir); the reserved keys are left without one.
		if (alg != null) {
			builder = builder.algorithm(alg);
		}

		return builder.build();
	}


	/**
	 * Creates a self-signed X.509 certificate for a key pair, if the
	 * arguments ask for it.
	 *
	 * @return The certificate, {@code null} if none.
	 */
	private static X509Certificate createX509Cert(final KeyPair keyPair,
						      final Curve ecCurve,
						      final KeyUse use,
						      final X509CertArgs certArgs)
		throws JOSEException {

		if (! certArgs.isEnabled()) {
			return null;
		}

		Instant nbf = DateUtils.nowWithSecondsPrecision().toInstant();
		// The certificate is valid from now, to seconds precision, until now plus the lifetime.
		Instant exp = nbf.plus(certArgs.lifetime());

		return SelfSignedCertificate.create(keyPair, ecCurve, use, certArgs.subject(), nbf, exp);
	}


	/**
	 * Returns the X.509 certificate chain ({@code x5c}) of a single
	 * certificate.
	 */
	private static List<Base64> toX509CertChain(final X509Certificate cert)
		throws JOSEException {

		try {
			// x5c uses standard Base64, not Base64URL. A self-signed certificate forms a
			// one-element chain.
			return List.of(Base64.encode(cert.getEncoded()));
		} catch (CertificateEncodingException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsGenerator() {}
}
