/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;


/**
 * AES key wrap decrypter: A128KW, A192KW, A256KW (RFC 7518 section 4.4)
 * and A128GCMKW, A192GCMKW, A256GCMKW (section 4.7), handed to
 * {@code javax.crypto}.
 */
public class AESDecrypter implements JWEDecrypter {


	/**
	 * The key encryption key.
	 */
	private final SecretKey kek;


	/**
	 * Creates a new AES decrypter.
	 *
	 * @param kek The key encryption key (128, 192 or 256 bits). Must not
	 *            be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public AESDecrypter(final SecretKey kek)
		throws JOSEException {

		int bits = kek.getEncoded().length * 8;
		// The library throws its subclass KeyLengthException here; this stub throws a plain
		// JOSEException.
		if (bits != 128 && bits != 192 && bits != 256) {
			throw new JOSEException("The key encryption key length must be 128, 192 or 256 bits");
		}
		this.kek = kek;
	}


	/**
	 * Creates a new AES decrypter.
	 *
	 * @param keyBytes The key encryption key bytes. Must not be
	 *                 {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public AESDecrypter(final byte[] keyBytes)
		throws JOSEException {

		this(new SecretKeySpec(keyBytes, "AES"));
	}


	/**
	 * Creates a new AES decrypter.
	 *
	 * @param octJWK The key encryption key as an octet sequence JWK. Must
	 *               not be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public AESDecrypter(final OctetSequenceKey octJWK)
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

		JWEAlgorithm alg = header.getAlgorithm();
		// Unlike the library, this stub doesn't reject a null iv or authentication tag or check
		// critical header parameters.
		if (encryptedKey == null) {
			throw new JOSEException("Missing JWE encrypted key");
		}
		if (JCAHelper.kwKeyLength(alg.getName()) != kek.getEncoded().length * 8) {
			throw new JOSEException("The " + alg + " algorithm doesn't match the key encryption key length");
		}
		SecretKey cek;
		if (JWEAlgorithm.Family.AES_KW.contains(alg)) {
			cek = JCAHelper.aesUnwrap(encryptedKey.decode(), kek);
		} else if (JWEAlgorithm.Family.AES_GCM_KW.contains(alg)) {
			if (header.getIV() == null || header.getAuthTag() == null) {
				throw new JOSEException("Missing JWE \"iv\" or \"tag\" header parameter");
			}
			try {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek.getEncoded(), "AES"),
					new GCMParameterSpec(128, header.getIV().decode()));
				cek = new SecretKeySpec(cipher.doFinal(ByteUtils.concat(encryptedKey.decode(), header.getAuthTag().decode())), "AES");
			} catch (GeneralSecurityException e) {
				throw new JOSEException("Couldn't decrypt the CEK: " + e.getMessage(), e);
			}
		} else {
			throw new JOSEException("Unsupported JWE algorithm: " + alg);
		}
		return JCAHelper.decrypt(header, aad, iv, cipherText, authTag, cek);
	}
}
