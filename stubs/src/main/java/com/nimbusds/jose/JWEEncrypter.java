/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


/**
 * JSON Web Encryption (JWE) encrypter.
 */
public interface JWEEncrypter {


	/**
	 * Encrypts the specified clear text of a JWE object.
	 *
	 * @param header    The JWE header. Must not be {@code null}.
	 * @param clearText The clear text. Must not be {@code null}.
	 * @param aad       The additional authenticated data. Must not be
	 *                  {@code null}.
	 *
	 * @return The resulting JWE crypto parts.
	 *
	 * @throws JOSEException If encryption failed.
	 */
	JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException;
}
