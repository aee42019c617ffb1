package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateLocation;
import com.nimbusds.openid.connect.provider.spi.clientauth.CertificateVerification;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * JWK list filter based on X.509 certificate verification.
 */
public class JWKListCertificateFilter implements JWKListFilter {
	
	
	/**
	 * The X.509 certificate verification.
	 */
	private final CertificateVerification certVerification;
	
	
	/**
	 * Creates a new JWK list filter based on X.509 certificate
	 * verification.
	 *
	 * @param certVerification The X.509 certificate verification. Must
	 *                         not be {@code null}.
	 */
	public JWKListCertificateFilter(final CertificateVerification certVerification) {
		this.certVerification = Objects.requireNonNull(certVerification);
	}
	
	
	/**
	 * Keys without an x5c chain are always dropped. If no key survives, the last verification
	 * error is rethrown so the caller sees the cause; if no key had a chain at all, an empty list
	 * is returned.
	 */
	@Override
	public List<JWK> filter(final List<JWK> jwkList)
		throws InvalidClientException {
		
		final List<JWK> filtered = new LinkedList<>();
		InvalidClientException lastICE = null;
		
		for (final JWK jwk : jwkList) {
			
			if (jwk.getX509CertChain() != null) {
				
				// A malformed or empty chain throws here, outside the try, and aborts the whole
				// filter rather than just skipping this key.
				final List<X509Certificate> x5c = PrivateKeyJWTUtils.parseX5C(jwk.getX509CertChain());
				
				try {
					certVerification.verify(x5c, () -> Collections.singleton(CertificateLocation.JWK));
					// Certificate trusted, keep the key
					filtered.add(jwk);
					
				} catch (InvalidClientException e) {
					
					lastICE = e;
				}
			}
		}
		
		if (filtered.isEmpty() && lastICE != null) {
			throw lastICE;
		}
		
		return filtered;
	}
}
