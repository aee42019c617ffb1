/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.util.Collections;
import java.util.Set;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * Elliptic Curve signer for ES256, ES256K, ES384 and ES512 (RFC 7518
 * section 3.4, RFC 8812), handed to {@link Signature}. The JDK has no
 * secp256k1 curve since version 16, so ES256K works only with a provider
 * that has it.
 */
public class ECDSASigner implements JWSSigner {


	/**
	 * The private EC key.
	 */
	private final PrivateKey privateKey;


	/**
	 * The JWS algorithm for the key's curve.
	 */
	private final JWSAlgorithm alg;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new EC signer.
	 *
	 * @param privateKey The private EC key. Must not be {@code null}.
	 *
	 * @throws JOSEException If the curve isn't supported.
	 */
	public ECDSASigner(final ECPrivateKey privateKey)
		throws JOSEException {

		this.privateKey = privateKey;
		this.alg = ECDSA.resolveAlgorithm(privateKey);
	}


	/**
	 * Creates a new EC signer with a private key of the specified curve,
	 * e.g. a key store handle.
	 *
	 * @param privateKey The private EC key. Must not be {@code null}.
	 * @param curve      The curve. Must not be {@code null}.
	 *
	 * @throws JOSEException If the curve isn't supported.
	 */
	public ECDSASigner(final PrivateKey privateKey, final Curve curve)
		throws JOSEException {

		// The key's algorithm name is not checked here; the library throws
		// IllegalArgumentException unless it is "EC".
		this.privateKey = privateKey;
		this.alg = ECDSA.resolveAlgorithm(curve);
	}


	/**
	 * Creates a new EC signer.
	 *
	 * @param ecJWK The EC JWK, with the private part. Must not be
	 *              {@code null}.
	 *
	 * @throws JOSEException If the private key couldn't be extracted or
	 *                       the curve isn't supported.
	 */
	public ECDSASigner(final ECKey ecJWK)
		throws JOSEException {

		PrivateKey prv = ecJWK.toPrivateKey();
		if (prv == null) {
			throw new JOSEException("The EC JWK doesn't contain a private part");
		}
		this.privateKey = prv;
		this.alg = ECDSA.resolveAlgorithm(ecJWK.getCurve());
	}


	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return Collections.singleton(alg);
	}


	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {

		if (! alg.equals(header.getAlgorithm())) {
			throw new JOSEException("The " + header.getAlgorithm() + " algorithm doesn't match the " + alg + " key");
		}
		try {
			Signature signer = ECDSA.getSignature(alg, jcaContext.getProvider());
			signer.initSign(privateKey, jcaContext.getSecureRandom());
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDSA signature exception: " + e.getMessage(), e);
		}
	}
}
