/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Set;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;


/**
 * Ed25519 signature verifier for EdDSA (RFC 8037), handed to the JDK's
 * Ed25519 {@link Signature}.
 */
public class Ed25519Verifier implements JWSVerifier {


	/**
	 * The public Ed25519 key.
	 */
	private final PublicKey publicKey;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new Ed25519 verifier.
	 *
	 * @param publicKey The public key, as an Ed25519 octet key pair JWK.
	 *                  Must not be {@code null}.
	 *
	 * @throws JOSEException If the key isn't an Ed25519 key.
	 */
	public Ed25519Verifier(final OctetKeyPair publicKey)
		throws JOSEException {

		if (! Curve.Ed25519.equals(publicKey.getCurve())) {
			throw new JOSEException("Ed25519Verifier only supports OctetKeyPairs with crv=Ed25519");
		}
		// A key with a private part is accepted here; the library rejects it.
		this.publicKey = publicKey.toPublicKey();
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
	public boolean verify(final JWSHeader header, final byte[] signedContent, final Base64URL signature)
		throws JOSEException {

		// Another algorithm gives false here; the library throws JOSEException.
		if (! JWSAlgorithm.EdDSA.equals(header.getAlgorithm())) {
			return false;
		}
		try {
			Signature verifier = JCAHelper.signature("Ed25519", jcaContext.getProvider());
			verifier.initVerify(publicKey);
			verifier.update(signedContent);
			return verifier.verify(signature.decode());
		} catch (java.security.SignatureException | IllegalArgumentException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Ed25519 signature exception: " + e.getMessage(), e);
		}
	}
}
