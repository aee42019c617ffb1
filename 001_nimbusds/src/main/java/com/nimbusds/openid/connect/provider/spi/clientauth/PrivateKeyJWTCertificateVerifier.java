package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

import java.util.Optional;

/**
 * Service provider interface (SPI) for requiring and verifying X.509
 * certificates for client authentication with {@code private_key_jwt}.
 * Implementations are loaded with {@link java.util.ServiceLoader}; at
 * most one may be enabled.
 */
public interface PrivateKeyJWTCertificateVerifier extends Lifecycle {


	/**
	 * Checks whether the client authentication JWT must be backed by an
	 * X.509 certificate.
	 *
	 * @param context The context. Must not be {@code null}.
	 *
	 * @return The certificate verification to apply, empty if no
	 *         certificate is required.
	 *
	 * @throws InvalidClientException If the client authentication is
	 *                                rejected.
	 */
	Optional<CertificateVerification> checkCertificateRequirement(final PrivateKeyJWTContext context)
		throws InvalidClientException;
}
