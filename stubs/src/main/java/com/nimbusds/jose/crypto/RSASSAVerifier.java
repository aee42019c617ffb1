/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Set;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * RSA signature verifier for RS256, RS384, RS512, PS256, PS384 and PS512
 * (RFC 7518, sections 3.3 and 3.5), handed to {@link Signature}.
 */
public class RSASSAVerifier implements JWSVerifier {


	/**
	 * The public RSA key.
	 */
	private final RSAPublicKey publicKey;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param publicKey The public RSA key. Must not be {@code null}.
	 */
	public RSASSAVerifier(final RSAPublicKey publicKey) {
		if (publicKey == null) {
			throw new IllegalArgumentException("The public RSA key must not be null");
		}
		this.publicKey = publicKey;
	}


	/**
	 * Creates a new RSA verifier.
	 *
	 * @param rsaJWK The RSA JWK. Must not be {@code null}.
	 *
	 * @throws JOSEException If the public key couldn't be extracted.
	 */
	public RSASSAVerifier(final RSAKey rsaJWK)
		throws JOSEException {

		this(rsaJWK.toRSAPublicKey());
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
	public boolean verify(final JWSHeader header, final byte[] signedContent, final Base64URL signature)
		throws JOSEException {

		// There is no crit header check here; the library's verifier returns false when the header
		// marks parameters as critical that it doesn't process.
		try {
			Signature verifier = RSASSA.getSignature(header.getAlgorithm(), jcaContext.getProvider());
			verifier.initVerify(publicKey);
			verifier.update(signedContent);
			return verifier.verify(signature.decode());
		} catch (java.security.SignatureException | IllegalArgumentException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA signature exception: " + e.getMessage(), e);
		}
	}
}
