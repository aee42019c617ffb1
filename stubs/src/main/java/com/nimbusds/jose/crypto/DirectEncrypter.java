/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.OctetSequenceKey;


/**
 * Direct encrypter ({@code dir}, RFC 7518 section 4.5): the shared key is
 * the content encryption key, its length matching the encryption method.
 */
public class DirectEncrypter implements JWEEncrypter {


	/**
	 * The shared key.
	 */
	private final SecretKey key;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new direct encrypter.
	 *
	 * @param key The shared key (128, 192, 256, 384 or 512 bits). Must
	 *            not be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public DirectEncrypter(final SecretKey key)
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
	 * Creates a new direct encrypter.
	 *
	 * @param keyBytes The shared key bytes. Must not be {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public DirectEncrypter(final byte[] keyBytes)
		throws JOSEException {

		this(new SecretKeySpec(keyBytes, "AES"));
	}


	/**
	 * Creates a new direct encrypter.
	 *
	 * @param octJWK The shared key as an octet sequence JWK. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the key length isn't supported.
	 */
	public DirectEncrypter(final OctetSequenceKey octJWK)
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

		// Unlike the library, this method doesn't itself check that the key length matches the
		// encryption method's.
		if (! JWEAlgorithm.DIR.equals(header.getAlgorithm())) {
			throw new JOSEException("Unsupported JWE algorithm " + header.getAlgorithm() + ", must be dir");
		}
		return JCAHelper.encrypt(header, clearText, aad, key, null, jcaContext.getSecureRandom());
	}
}
