/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;


/**
 * JSON Web Encryption (JWE) decrypter.
 */
public interface JWEDecrypter {


	/**
	 * Decrypts the specified cipher text of a JWE object.
	 *
	 * @param header       The JWE header. Must not be {@code null}.
	 * @param encryptedKey The encrypted key, {@code null} if none.
	 * @param iv           The initialisation vector, {@code null} if
	 *                     none.
	 * @param cipherText   The cipher text. Must not be {@code null}.
	 * @param authTag      The authentication tag, {@code null} if none.
	 * @param aad          The additional authenticated data. Must not be
	 *                     {@code null}.
	 *
	 * @return The clear text.
	 *
	 * @throws JOSEException If decryption failed.
	 */
	byte[] decrypt(final JWEHeader header,
		       final Base64URL encryptedKey,
		       final Base64URL iv,
		       final Base64URL cipherText,
		       final Base64URL authTag,
		       final byte[] aad)
		throws JOSEException;
}
