/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Set;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * RSA signer for RS256, RS384, RS512, PS256, PS384 and PS512 (RFC 7518,
 * sections 3.3 and 3.5), handed to {@link Signature}.
 */
public class RSASSASigner implements JWSSigner {


	/**
	 * The private RSA key.
	 */
	private final PrivateKey privateKey;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new RSA signer.
	 *
	 * @param privateKey The private RSA key (a plain RSA key or a key
	 *                   store handle). Must not be {@code null}.
	 */
	public RSASSASigner(final PrivateKey privateKey) {
		if (privateKey == null) {
			throw new IllegalArgumentException("The private RSA key must not be null");
		}
		if (! "RSA".equalsIgnoreCase(privateKey.getAlgorithm())) {
			throw new IllegalArgumentException("The private key algorithm must be RSA");
		}
		this.privateKey = privateKey;
	}


	/**
	 * Creates a new RSA signer.
	 *
	 * @param rsaJWK The RSA JWK, with the private part. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the private key couldn't be extracted.
	 */
	public RSASSASigner(final RSAKey rsaJWK)
		throws JOSEException {

		PrivateKey prv = rsaJWK.toPrivateKey();
		if (prv == null) {
			throw new JOSEException("The RSA JWK doesn't contain a private part");
		}
		privateKey = prv;
	}


	/**
	 * Gets the private key.
	 *
	 * @return The private key.
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}


	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return JWSAlgorithm.Family.RSA;
	}


	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {

		try {
			Signature signer = RSASSA.getSignature(header.getAlgorithm(), jcaContext.getProvider());
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA signature exception: " + e.getMessage(), e);
		}
	}
}

