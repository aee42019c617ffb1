/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import net.jcip.annotations.Immutable;


/**
 * JSON Web Encryption (JWE) key management algorithm name, the
 * {@code alg} header parameter of JWE objects (RFC 7518, section 4).
 */
@Immutable
public final class JWEAlgorithm extends Algorithm {


	private static final long serialVersionUID = 1L;


	/**
	 * RSAES-PKCS1-v1_5 (deprecated by RFC 8725).
	 */
	public static final JWEAlgorithm RSA1_5 = new JWEAlgorithm("RSA1_5");


	/**
	 * RSAES OAEP using default parameters (SHA-1, MGF1 with SHA-1).
	 */
	public static final JWEAlgorithm RSA_OAEP = new JWEAlgorithm("RSA-OAEP");


	/**
	 * RSAES OAEP using SHA-256 and MGF1 with SHA-256.
	 */
	public static final JWEAlgorithm RSA_OAEP_256 = new JWEAlgorithm("RSA-OAEP-256");


	/**
	 * RSAES OAEP using SHA-384 and MGF1 with SHA-384.
	 */
	public static final JWEAlgorithm RSA_OAEP_384 = new JWEAlgorithm("RSA-OAEP-384");


	/**
	 * RSAES OAEP using SHA-512 and MGF1 with SHA-512.
	 */
	public static final JWEAlgorithm RSA_OAEP_512 = new JWEAlgorithm("RSA-OAEP-512");


	/**
	 * AES Key Wrap with a 128 bit key.
	 */
	public static final JWEAlgorithm A128KW = new JWEAlgorithm("A128KW");


	/**
	 * AES Key Wrap with a 192 bit key.
	 */
	public static final JWEAlgorithm A192KW = new JWEAlgorithm("A192KW");


	/**
	 * AES Key Wrap with a 256 bit key.
	 */
	public static final JWEAlgorithm A256KW = new JWEAlgorithm("A256KW");


	/**
	 * Direct use of a shared symmetric key as the content encryption key.
	 */
	public static final JWEAlgorithm DIR = new JWEAlgorithm("dir");


	/**
	 * Elliptic Curve Diffie-Hellman Ephemeral Static key agreement using
	 * Concat KDF.
	 */
	public static final JWEAlgorithm ECDH_ES = new JWEAlgorithm("ECDH-ES");


	/**
	 * ECDH-ES using Concat KDF and CEK wrapped with A128KW.
	 */
	public static final JWEAlgorithm ECDH_ES_A128KW = new JWEAlgorithm("ECDH-ES+A128KW");


	/**
	 * ECDH-ES using Concat KDF and CEK wrapped with A192KW.
	 */
	public static final JWEAlgorithm ECDH_ES_A192KW = new JWEAlgorithm("ECDH-ES+A192KW");


	/**
	 * ECDH-ES using Concat KDF and CEK wrapped with A256KW.
	 */
	public static final JWEAlgorithm ECDH_ES_A256KW = new JWEAlgorithm("ECDH-ES+A256KW");


	/**
	 * Key wrapping with AES GCM using a 128 bit key.
	 */
	public static final JWEAlgorithm A128GCMKW = new JWEAlgorithm("A128GCMKW");


	/**
	 * Key wrapping with AES GCM using a 192 bit key.
	 */
	public static final JWEAlgorithm A192GCMKW = new JWEAlgorithm("A192GCMKW");


	/**
	 * Key wrapping with AES GCM using a 256 bit key.
	 */
	public static final JWEAlgorithm A256GCMKW = new JWEAlgorithm("A256GCMKW");


	/**
	 * JWE algorithm families.
	 */
	@Immutable
	public static final class Family extends AlgorithmFamily<JWEAlgorithm> {


		private static final long serialVersionUID = 1L;


		/**
		 * RSA key encryption.
		 */
		public static final Family RSA = new Family(RSA1_5, RSA_OAEP, RSA_OAEP_256, RSA_OAEP_384, RSA_OAEP_512);


		/**
		 * AES key wrap.
		 */
		public static final Family AES_KW = new Family(A128KW, A192KW, A256KW);


		/**
		 * Elliptic Curve Diffie-Hellman Ephemeral Static key agreement.
		 */
		public static final Family ECDH_ES = new Family(ECDH_ES_A128KW, ECDH_ES_A192KW, ECDH_ES_A256KW,
			JWEAlgorithm.ECDH_ES);


		/**
		 * AES GCM key wrap.
		 */
		public static final Family AES_GCM_KW = new Family(A128GCMKW, A192GCMKW, A256GCMKW);


		/**
		 * Public key (asymmetric) key encryption: RSA and ECDH-ES.
		 */
		public static final Family ASYMMETRIC = new Family(RSA1_5, RSA_OAEP, RSA_OAEP_256, RSA_OAEP_384, RSA_OAEP_512,
			JWEAlgorithm.ECDH_ES, ECDH_ES_A128KW, ECDH_ES_A192KW, ECDH_ES_A256KW);


		/**
		 * Symmetric key encryption: AES key wrap, AES GCM key wrap and
		 * direct encryption.
		 */
		public static final Family SYMMETRIC = new Family(A128KW, A192KW, A256KW,
			A128GCMKW, A192GCMKW, A256GCMKW, DIR);


		/**
		 * Creates a new JWE algorithm family.
		 *
		 * @param algs The JWE algorithms of the family.
		 */
		public Family(final JWEAlgorithm... algs) {
			super(algs);
		}
	}


	/**
	 * Creates a new JWE algorithm.
	 *
	 * @param name The algorithm name. Must not be {@code null}.
	 */
	public JWEAlgorithm(final String name) {
		super(name);
	}


	/**
	 * Parses a JWE algorithm from the specified string.
	 *
	 * @param s The string. Must not be {@code null}.
	 *
	 * @return The JWE algorithm, a constant if registered.
	 */
	public static JWEAlgorithm parse(final String s) {
		for (JWEAlgorithm alg: new JWEAlgorithm[]{RSA1_5, RSA_OAEP, RSA_OAEP_256, RSA_OAEP_384, RSA_OAEP_512,
			A128KW, A192KW, A256KW, DIR, ECDH_ES, ECDH_ES_A128KW, ECDH_ES_A192KW, ECDH_ES_A256KW,
			A128GCMKW, A192GCMKW, A256GCMKW}) {
			if (alg.getName().equals(s)) {
				return alg;
			}
		}
		// This stub has no PBES2 constants, so a name like "PBES2-HS256+A128KW" gives a new
		// algorithm here, while the library returns its constant.
		return new JWEAlgorithm(s);
	}
}
