package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Verification of the X.509 certificate (chain) that backs the public key
 * of a client.
 */
@FunctionalInterface
public interface CertificateVerification {


	/**
	 * Verifies an X.509 certificate chain of a client, for example that
	 * it chains up to a trusted root.
	 *
	 * @param x5c       The certificate chain, the client certificate
	 *                  first. Must not be empty.
	 * @param locations Supplier of the locations the chain was found in.
	 *                  Must not be {@code null}.
	 *
	 * @throws InvalidClientException If the certificate is not valid or
	 *                                not trusted.
	 */
	void verify(final List<X509Certificate> x5c, final Supplier<Set<CertificateLocation>> locations)
		throws InvalidClientException;
}
