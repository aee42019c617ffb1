/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Set;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;


/**
 * Ed25519 signer for EdDSA (RFC 8037), handed to the JDK's Ed25519
 * {@link Signature}.
 */
public class Ed25519Signer implements JWSSigner {


	/**
	 * The private Ed25519 key.
	 */
	private final PrivateKey privateKey;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new Ed25519 signer.
	 *
	 * @param privateKey The private key, as an Ed25519 octet key pair
	 *                   JWK. Must not be {@code null}.
	 *
	 * @throws JOSEException If the key isn't a private Ed25519 key.
	 */
	public Ed25519Signer(final OctetKeyPair privateKey)
		throws JOSEException {

		if (! Curve.Ed25519.equals(privateKey.getCurve())) {
			throw new JOSEException("Ed25519Signer only supports OctetKeyPairs with crv=Ed25519");
		}
		if (! privateKey.isPrivate()) {
			throw new JOSEException("The OctetKeyPair doesn't contain a private part");
		}
		this.privateKey = privateKey.toPrivateKey();
	}


	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return Collections.singleton(JWSAlgorithm.EdDSA);
	}


	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {

		if (! JWSAlgorithm.EdDSA.equals(header.getAlgorithm())) {
			throw new JOSEException("Ed25519Signer requires alg=EdDSA in JWSHeader");
		}
		try {
			// Signs with the JDK and the context's provider; the library signs with Google Tink
			// and ignores the JCA context.
			Signature signer = JCAHelper.signature("Ed25519", jcaContext.getProvider());
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Ed25519 signature exception: " + e.getMessage(), e);
		}
	}
}
