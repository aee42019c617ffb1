/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * RSA decrypter: RSA-OAEP-256 (and RSA-OAEP-384/512, RSA-OAEP, RSA1_5)
 * key decryption (RFC 7518, sections 4.2 and 4.3), handed to
 * {@link Cipher}. For RSA1_5 a failed key decryption goes on with a
 * random key, so the failure shows only as a failed content decryption.
 */
public class RSADecrypter implements JWEDecrypter {


	/**
	 * The private RSA key.
	 */
	private final PrivateKey privateKey;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new RSA decrypter.
	 *
	 * @param privateKey The private RSA key. Must not be {@code null}.
	 */
	public RSADecrypter(final PrivateKey privateKey) {
		if (privateKey == null) {
			throw new IllegalArgumentException("The private RSA key must not be null");
		}
		this.privateKey = privateKey;
	}


	/**
	 * Creates a new RSA decrypter.
	 *
	 * @param rsaJWK The RSA JWK, with the private part. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the private key couldn't be extracted.
	 */
	public RSADecrypter(final RSAKey rsaJWK)
		throws JOSEException {

		PrivateKey prv = rsaJWK.toPrivateKey();
		if (prv == null) {
			throw new JOSEException("The RSA JWK doesn't contain a private part");
		}
		privateKey = prv;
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
	public byte[] decrypt(final JWEHeader header,
			      final Base64URL encryptedKey,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag,
			      final byte[] aad)
		throws JOSEException {

		if (encryptedKey == null) {
			throw new JOSEException("Missing JWE encrypted key");
		}
		if (! JWEAlgorithm.Family.RSA.contains(header.getAlgorithm())) {
			throw new JOSEException("Unsupported JWE algorithm: " + header.getAlgorithm());
		}
		SecretKey cek;
		try {
			Cipher cipher = RSAOAEP.init(header.getAlgorithm(), Cipher.DECRYPT_MODE, privateKey, jcaContext.getProvider());
			// An RSA1_5 key of the wrong size is kept here; the library treats a CEK whose length
			// doesn't match the enc method as a failed decryption and uses a random key.
			cek = new SecretKeySpec(cipher.doFinal(encryptedKey.decode()), "AES");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			if (JWEAlgorithm.RSA1_5.equals(header.getAlgorithm())) {
				cek = JCAHelper.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());
			} else {
				throw new JOSEException("Couldn't decrypt the CEK: " + e.getMessage(), e);
			}
		}
		return JCAHelper.decrypt(header, aad, iv, cipherText, authTag, cek);
	}
}
