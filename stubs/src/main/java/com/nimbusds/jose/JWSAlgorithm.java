/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import net.jcip.annotations.Immutable;


/**
 * JSON Web Signature (JWS) algorithm name, the {@code alg} header
 * parameter of JWS objects (RFC 7518, section 3; RFC 8037).
 */
@Immutable
public final class JWSAlgorithm extends Algorithm {


	private static final long serialVersionUID = 1L;


	/**
	 * HMAC using SHA-256.
	 */
	public static final JWSAlgorithm HS256 = new JWSAlgorithm("HS256");


	/**
	 * HMAC using SHA-384.
	 */
	public static final JWSAlgorithm HS384 = new JWSAlgorithm("HS384");


	/**
	 * HMAC using SHA-512.
	 */
	public static final JWSAlgorithm HS512 = new JWSAlgorithm("HS512");


	/**
	 * RSASSA-PKCS1-v1_5 using SHA-256.
	 */
	public static final JWSAlgorithm RS256 = new JWSAlgorithm("RS256");


	/**
	 * RSASSA-PKCS1-v1_5 using SHA-384.
	 */
	public static final JWSAlgorithm RS384 = new JWSAlgorithm("RS384");


	/**
	 * RSASSA-PKCS1-v1_5 using SHA-512.
	 */
	public static final JWSAlgorithm RS512 = new JWSAlgorithm("RS512");


	/**
	 * ECDSA using P-256 and SHA-256.
	 */
	public static final JWSAlgorithm ES256 = new JWSAlgorithm("ES256");


	/**
	 * ECDSA using secp256k1 and SHA-256 (RFC 8812).
	 */
	public static final JWSAlgorithm ES256K = new JWSAlgorithm("ES256K");


	/**
	 * ECDSA using P-384 and SHA-384.
	 */
	public static final JWSAlgorithm ES384 = new JWSAlgorithm("ES384");


	/**
	 * ECDSA using P-521 and SHA-512.
	 */
	public static final JWSAlgorithm ES512 = new JWSAlgorithm("ES512");


	/**
	 * RSASSA-PSS using SHA-256 and MGF1 with SHA-256.
	 */
	public static final JWSAlgorithm PS256 = new JWSAlgorithm("PS256");


	/**
	 * RSASSA-PSS using SHA-384 and MGF1 with SHA-384.
	 */
	public static final JWSAlgorithm PS384 = new JWSAlgorithm("PS384");


	/**
	 * RSASSA-PSS using SHA-512 and MGF1 with SHA-512.
	 */
	public static final JWSAlgorithm PS512 = new JWSAlgorithm("PS512");


	/**
	 * Edwards-curve DSA (RFC 8037).
	 */
	public static final JWSAlgorithm EdDSA = new JWSAlgorithm("EdDSA");


	/**
	 * JWS algorithm families.
	 */
	@Immutable
	public static final class Family extends AlgorithmFamily<JWSAlgorithm> {


		private static final long serialVersionUID = 1L;


		/**
		 * HMAC using a SHA-2 hash.
		 */
		public static final Family HMAC_SHA = new Family(HS256, HS384, HS512);


		/**
		 * RSA signature (RSASSA-PKCS1-v1_5 or RSASSA-PSS) using a
		 * SHA-2 hash.
		 */
		public static final Family RSA = new Family(RS256, RS384, RS512, PS256, PS384, PS512);


		/**
		 * Elliptic Curve signature (ECDSA) using a SHA-2 hash.
		 */
		public static final Family EC = new Family(ES256, ES256K, ES384, ES512);


		/**
		 * Edwards Curve signature (EdDSA).
		 */
		public static final Family ED = new Family(EdDSA);


		/**
		 * Public key signature algorithms: RSA, EC and Edwards curve.
		 */
		public static final Family SIGNATURE = new Family(
			RS256, RS384, RS512, PS256, PS384, PS512,
			ES256, ES256K, ES384, ES512,
			EdDSA);


		/**
		 * Creates a new JWS algorithm family.
		 *
		 * @param algs The JWS algorithms of the family.
		 */
		public Family(final JWSAlgorithm... algs) {
			super(algs);
		}
	}


	/**
	 * Creates a new JWS algorithm.
	 *
	 * @param name The algorithm name. Must not be {@code null}.
	 */
	public JWSAlgorithm(final String name) {
		// Every algorithm here is made from its name alone, whereas the library gives each of its
		// constants a requirement level as well.
		super(name);
	}


	/**
	 * Parses a JWS algorithm from the specified string.
	 *
	 * @param s The string. Must not be {@code null}.
	 *
	 * @return The JWS algorithm, a constant if registered.
	 */
	public static JWSAlgorithm parse(final String s) {
		for (JWSAlgorithm alg: new JWSAlgorithm[]{HS256, HS384, HS512, RS256, RS384, RS512,
			ES256, ES256K, ES384, ES512, PS256, PS384, PS512, EdDSA}) {
			if (alg.getName().equals(s)) {
				return alg;
			}
		}
		return new JWSAlgorithm(s);
	}
}
