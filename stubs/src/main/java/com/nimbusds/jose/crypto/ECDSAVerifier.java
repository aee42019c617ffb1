/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Collections;
import java.util.Set;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * Elliptic Curve signature verifier for ES256, ES256K, ES384 and ES512
 * (RFC 7518 section 3.4, RFC 8812), handed to {@link Signature}.
 */
public class ECDSAVerifier implements JWSVerifier {


	/**
	 * The public EC key.
	 */
	private final ECPublicKey publicKey;


	/**
	 * The JWS algorithm for the key's curve.
	 */
	private final JWSAlgorithm alg;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new EC verifier.
	 *
	 * @param publicKey The public EC key. Must not be {@code null}.
	 *
	 * @throws JOSEException If the curve isn't supported.
	 */
	public ECDSAVerifier(final ECPublicKey publicKey)
		throws JOSEException {

		this.publicKey = publicKey;
		this.alg = ECDSA.resolveAlgorithm(publicKey);
	}


	/**
	 * Creates a new EC verifier.
	 *
	 * @param ecJWK The EC JWK. Must not be {@code null}.
	 *
	 * @throws JOSEException If the public key couldn't be extracted or
	 *                       the curve isn't supported.
	 */
	public ECDSAVerifier(final ECKey ecJWK)
		throws JOSEException {

		this(ecJWK.toECPublicKey());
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
	public boolean verify(final JWSHeader header, final byte[] signedContent, final Base64URL signature)
		throws JOSEException {

		// A mismatched header algorithm gives false in this stub, where the library throws
		// JOSEException; critical header parameters also go unchecked here.
		if (! alg.equals(header.getAlgorithm())) {
			return false;
		}
		byte[] sig = signature.decode();
		if (sig.length != ECDSA.signatureByteLength(alg)) {
			return false;
		}
		try {
			Signature verifier = ECDSA.getSignature(alg, jcaContext.getProvider());
			verifier.initVerify(publicKey);
			verifier.update(signedContent);
			return verifier.verify(sig);
		} catch (java.security.SignatureException | IllegalArgumentException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDSA signature exception: " + e.getMessage(), e);
		}
	}
}
