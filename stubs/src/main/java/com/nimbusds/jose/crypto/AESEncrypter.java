/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;


/**
 * AES key wrap encrypter: A128KW, A192KW, A256KW (RFC 7518 section 4.4)
 * and A128GCMKW, A192GCMKW, A256GCMKW (section 4.7), handed to
 * {@code javax.crypto}.
 */
public class AESEncrypter implements JWEEncrypter {


	/**
	 * The key encryption key.
	 */
	private final SecretKey kek;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new AES encrypter.
	 *
	 * @param kek The key encryption key (128, 192 or 256 bits). Must not
	 *            be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public AESEncrypter(final SecretKey kek)
		throws JOSEException {

		int bits = kek.getEncoded().length * 8;
		// The library throws KeyLengthException for a bad key length; this stub throws a plain
		// JOSEException, here and in encrypt.
		if (bits != 128 && bits != 192 && bits != 256) {
			throw new JOSEException("The key encryption key length must be 128, 192 or 256 bits");
		}
		this.kek = kek;
	}


	/**
	 * Creates a new AES encrypter.
	 *
	 * @param keyBytes The key encryption key bytes. Must not be
	 *                 {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public AESEncrypter(final byte[] keyBytes)
		throws JOSEException {

		this(new SecretKeySpec(keyBytes, "AES"));
	}


	/**
	 * Creates a new AES encrypter.
	 *
	 * @param octJWK The key encryption key as an octet sequence JWK. Must
	 *               not be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public AESEncrypter(final OctetSequenceKey octJWK)
		throws JOSEException {

		this(octJWK.toSecretKey("AES"));
	}


	/**
	 * Gets the JCA context.
	 *
	 * @return The JCA context.
	 */
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException {

		JWEAlgorithm alg = header.getAlgorithm();
		if (JCAHelper.kwKeyLength(alg.getName()) != kek.getEncoded().length * 8) {
			throw new JOSEException("The " + alg + " algorithm doesn't match the key encryption key length");
		}
		SecretKey cek = JCAHelper.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());

		if (JWEAlgorithm.Family.AES_KW.contains(alg)) {
			Base64URL encryptedKey = Base64URL.encode(JCAHelper.aesWrap(cek, kek));
			return JCAHelper.encrypt(header, clearText, aad, cek, encryptedKey, jcaContext.getSecureRandom());
		}

		if (JWEAlgorithm.Family.AES_GCM_KW.contains(alg)) {
			byte[] kwIV = new byte[12];
			jcaContext.getSecureRandom().nextBytes(kwIV);
			byte[] out;
			try {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek.getEncoded(), "AES"), new GCMParameterSpec(128, kwIV));
				out = cipher.doFinal(cek.getEncoded());
			} catch (GeneralSecurityException e) {
				throw new JOSEException("Couldn't encrypt the CEK: " + e.getMessage(), e);
			}
			int tagPos = out.length - 16;
			JWEHeader updated = JCAHelper.fix(new JWEHeader.Builder(header)
				.iv(Base64URL.encode(kwIV))
				.authTag(Base64URL.encode(ByteUtils.subArray(out, tagPos, 16)))
				.build());
			return JCAHelper.encrypt(updated, clearText, JCAHelper.updatedAAD(header, updated, aad), cek,
				Base64URL.encode(ByteUtils.subArray(out, 0, tagPos)), jcaContext.getSecureRandom());
		}

		throw new JOSEException("Unsupported JWE algorithm: " + alg);
	}
}
