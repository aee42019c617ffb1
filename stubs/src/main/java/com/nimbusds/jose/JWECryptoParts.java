/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import com.nimbusds.jose.util.Base64URL;

import net.jcip.annotations.Immutable;


/**
 * The parts of a JWE object produced by an encrypter (RFC 7516, section
 * 5.1): the possibly updated header, encrypted key, IV, cipher text and
 * authentication tag.
 */
@Immutable
public final class JWECryptoParts {


	private final JWEHeader header;


	private final Base64URL encryptedKey;


	private final Base64URL iv;


	private final Base64URL cipherText;


	private final Base64URL authTag;


	/**
	 * Creates new JWE crypto parts.
	 *
	 * @param header       The JWE header, {@code null} if not modified.
	 * @param encryptedKey The encrypted key, {@code null} if none.
	 * @param iv           The initialisation vector, {@code null} if
	 *                     none.
	 * @param cipherText   The cipher text. Must not be {@code null}.
	 * @param authTag      The authentication tag, {@code null} if none.
	 */
	public JWECryptoParts(final JWEHeader header,
			      final Base64URL encryptedKey,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag) {
		this.header = header;
		this.encryptedKey = encryptedKey;
		this.iv = iv;
		if (cipherText == null) {
			throw new IllegalArgumentException("The cipher text must not be null");
		}
		this.cipherText = cipherText;
		this.authTag = authTag;
	}


	/**
	 * Gets the modified JWE header.
	 *
	 * @return The JWE header, {@code null} if not modified.
	 */
	public JWEHeader getHeader() {
		return header;
	}


	/**
	 * Gets the encrypted key.
	 *
	 * @return The encrypted key, {@code null} if none.
	 */
	public Base64URL getEncryptedKey() {
		return encryptedKey;
	}


	/**
	 * Gets the initialisation vector.
	 *
	 * @return The IV, {@code null} if none.
	 */
	public Base64URL getInitializationVector() {
		return iv;
	}


	/**
	 * Gets the cipher text.
	 *
	 * @return The cipher text.
	 */
	public Base64URL getCipherText() {
		return cipherText;
	}


	/**
	 * Gets the authentication tag.
	 *
	 * @return The authentication tag, {@code null} if none.
	 */
	public Base64URL getAuthenticationTag() {
		return authTag;
	}
}
