/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import net.jcip.annotations.Immutable;


/**
 * JSON Web Encryption (JWE) content encryption method name, the
 * {@code enc} header parameter of JWE objects (RFC 7518, section 5).
 */
@Immutable
public final class EncryptionMethod extends Algorithm {


	private static final long serialVersionUID = 1L;


	/**
	 * The bit length of the content encryption key (CEK).
	 */
	private final int cekBitLength;


	/**
	 * AES_128_CBC_HMAC_SHA_256 authenticated encryption, 256 bit key.
	 */
	public static final EncryptionMethod A128CBC_HS256 = new EncryptionMethod("A128CBC-HS256", 256);


	/**
	 * AES_192_CBC_HMAC_SHA_384 authenticated encryption, 384 bit key.
	 */
	public static final EncryptionMethod A192CBC_HS384 = new EncryptionMethod("A192CBC-HS384", 384);


	/**
	 * AES_256_CBC_HMAC_SHA_512 authenticated encryption, 512 bit key.
	 */
	public static final EncryptionMethod A256CBC_HS512 = new EncryptionMethod("A256CBC-HS512", 512);


	/**
	 * AES in Galois/Counter Mode (GCM) using a 128 bit key.
	 */
	public static final EncryptionMethod A128GCM = new EncryptionMethod("A128GCM", 128);


	/**
	 * AES in Galois/Counter Mode (GCM) using a 192 bit key.
	 */
	public static final EncryptionMethod A192GCM = new EncryptionMethod("A192GCM", 192);


	/**
	 * AES in Galois/Counter Mode (GCM) using a 256 bit key.
	 */
	public static final EncryptionMethod A256GCM = new EncryptionMethod("A256GCM", 256);


	/**
	 * XChaCha20-Poly1305 authenticated encryption, 256 bit key. The JDK
	 * has no XChaCha20 cipher, so this method is named only.
	 */
	public static final EncryptionMethod XC20P = new EncryptionMethod("XC20P", 256);


	/**
	 * Encryption method families.
	 */
	@Immutable
	public static final class Family extends AlgorithmFamily<EncryptionMethod> {


		private static final long serialVersionUID = 1L;


		/**
		 * AES/CBC/HMAC with SHA-2.
		 */
		public static final Family AES_CBC_HMAC_SHA = new Family(A128CBC_HS256, A192CBC_HS384, A256CBC_HS512);


		/**
		 * AES/GCM.
		 */
		public static final Family AES_GCM = new Family(A128GCM, A192GCM, A256GCM);


		/**
		 * Creates a new encryption method family.
		 *
		 * @param encs The encryption methods of the family.
		 */
		public Family(final EncryptionMethod... encs) {
			super(encs);
		}
	}


	/**
	 * Creates a new encryption method.
	 *
	 * @param name         The method name. Must not be {@code null}.
	 * @param cekBitLength The bit length of the content encryption key,
	 *                     zero if not known.
	 */
	public EncryptionMethod(final String name, final int cekBitLength) {
		super(name);
		this.cekBitLength = cekBitLength;
	}


	/**
	 * Creates a new encryption method with an unknown key length.
	 *
	 * @param name The method name. Must not be {@code null}.
	 */
	public EncryptionMethod(final String name) {
		this(name, 0);
	}


	/**
	 * Gets the bit length of the content encryption key.
	 *
	 * @return The bit length, zero if not known.
	 */
	public int cekBitLength() {
		return cekBitLength;
	}


	/**
	 * Parses an encryption method from the specified string.
	 *
	 * @param s The string. Must not be {@code null}.
	 *
	 * @return The encryption method, a constant if registered.
	 */
	public static EncryptionMethod parse(final String s) {
		for (EncryptionMethod enc: new EncryptionMethod[]{A128CBC_HS256, A192CBC_HS384, A256CBC_HS512,
			A128GCM, A192GCM, A256GCM, XC20P}) {
			if (enc.getName().equals(s)) {
				return enc;
			}
		}
		// A name not in this list, such as the older "A128CBC+HS256" that the library keeps as a
		// deprecated constant, gives a new method here with a key length of zero.
		return new EncryptionMethod(s);
	}
}
