/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * Direct decrypter ({@code dir}, RFC 7518 section 4.5): the shared key is
 * the content encryption key.
 */
public class DirectDecrypter implements JWEDecrypter {


	/**
	 * The shared key.
	 */
	private final SecretKey key;


	/**
	 * Creates a new direct decrypter.
	 *
	 * @param key The shared key (128, 192, 256, 384 or 512 bits). Must
	 *            not be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public DirectDecrypter(final SecretKey key)
		throws JOSEException {

		if (key == null || key.getEncoded() == null) {
			throw new JOSEException("The shared key must not be null");
		}
		int bits = key.getEncoded().length * 8;
		if (bits != 128 && bits != 192 && bits != 256 && bits != 384 && bits != 512) {
			throw new JOSEException("Unsupported shared key length: " + bits + " bits");
		}
		this.key = key;
	}


	/**
	 * Creates a new direct decrypter.
	 *
	 * @param keyBytes The shared key bytes. Must not be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public DirectDecrypter(final byte[] keyBytes)
		throws JOSEException {

		this(new SecretKeySpec(keyBytes, "AES"));
	}


	/**
	 * Creates a new direct decrypter.
	 *
	 * @param octJWK The shared key as an octet sequence JWK. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public DirectDecrypter(final OctetSequenceKey octJWK)
		throws JOSEException {

		this(octJWK.toSecretKey("AES"));
	}


	@Override
	public byte[] decrypt(final JWEHeader header,
			      final Base64URL encryptedKey,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag,
			      final byte[] aad)
		throws JOSEException {

		if (! JWEAlgorithm.DIR.equals(header.getAlgorithm())) {
			throw new JOSEException("Unsupported JWE algorithm " + header.getAlgorithm() + ", must be dir");
		}
		// Unlike the library, this stub doesn't reject a null iv or authentication tag or check
		// critical header parameters.
		if (encryptedKey != null) {
			throw new JOSEException("Unexpected present JWE encrypted key");
		}
		return JCAHelper.decrypt(header, aad, iv, cipherText, authTag, key);
	}
}
