/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * RSA encrypter: RSA-OAEP-256 (and RSA-OAEP-384/512, RSA-OAEP, RSA1_5)
 * key encryption of a random content encryption key (RFC 7518, sections
 * 4.2 and 4.3), handed to {@link Cipher}.
 */
public class RSAEncrypter implements JWEEncrypter {


	/**
	 * The public RSA key.
	 */
	private final RSAPublicKey publicKey;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new RSA encrypter.
	 *
	 * @param publicKey The public RSA key. Must not be {@code null}.
	 */
	public RSAEncrypter(final RSAPublicKey publicKey) {
		if (publicKey == null) {
			throw new IllegalArgumentException("The public RSA key must not be null");
		}
		this.publicKey = publicKey;
	}


	/**
	 * Creates a new RSA encrypter.
	 *
	 * @param rsaJWK The RSA JWK. Must not be {@code null}.
	 *
	 * @throws JOSEException If the public key couldn't be extracted.
	 */
	public RSAEncrypter(final RSAKey rsaJWK)
		throws JOSEException {

		this(rsaJWK.toRSAPublicKey());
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

		SecretKey cek = JCAHelper.generateCEK(header.getEncryptionMethod(), jcaContext.getSecureRandom());
		byte[] encryptedKey;
		try {
			Cipher cipher = RSAOAEP.init(header.getAlgorithm(), Cipher.ENCRYPT_MODE, publicKey, jcaContext.getProvider());
			encryptedKey = cipher.doFinal(cek.getEncoded());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't encrypt the CEK: " + e.getMessage(), e);
		}
		return JCAHelper.encrypt(header, clearText, aad, cek, Base64URL.encode(encryptedKey), jcaContext.getSecureRandom());
	}
}
