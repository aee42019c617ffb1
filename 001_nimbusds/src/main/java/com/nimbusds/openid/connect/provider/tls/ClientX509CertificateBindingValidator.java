package com.nimbusds.openid.connect.provider.tls;

import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client X.509 certificate binding validator.
 */
public class ClientX509CertificateBindingValidator {
	
	
	/**
	 * Validates if the client has used the appropriate X.509 certificate (if
	 * any is expected) for accessing an API at the identity provider.
	 *
	 * @param tokenAuthz         The access token authorisation details.
	 *                           Must not be {@code null}.
	 * @param submittedCertCnf   The client X.509 thumbprint confirmation the
	 *                           client submitted, {@code null} if none.
	 * @param logger             The logger to use. Must not be {@code null}.
	 *
	 * @return {@code true} if the client passed the appropriate certificate,
	 *         {@code false} on mismatch.
	 */
	public static boolean isValid(final AccessTokenAuthorization tokenAuthz,
				      final @Nullable X509CertificateConfirmation submittedCertCnf,
				      final Logger logger) {
		
		final X509CertificateConfirmation expectedCertCnf = tokenAuthz.getClientCertificateConfirmation();
		
		// Tokens without a certificate confirmation are not bound to a certificate, so any
		// submitted certificate, or none at all, is accepted.
		if (expectedCertCnf == null) {
			// No TLS bound token, thumbprint check passes
			return true;
		}
		
		// Client bound access token, x5t#S256 against the submitted thumbprint
		
		if (submittedCertCnf == null) {
			// A bound token that is presented without any client certificate always fails. Only
			// the expected thumbprint is logged.
			logger.info("[OP6910] No client X.509 certificate was received for bound access token: expected_x5t#S256={}",
				    expectedCertCnf.getValue());
			return false;
		}
		
		// Equality compares the x5t#S256 confirmations, so any certificate with a different
		// thumbprint fails even if it is otherwise valid.
		if (! expectedCertCnf.equals(submittedCertCnf)) {
			logger.info("[OP6912] The client X.509 certificate doesn't match the expected thumbprint: expected_x5t#S256={} received_x5t#S256={}",
				expectedCertCnf.getValue(),
				submittedCertCnf.getValue());
			return false;
		}
		
		logger.debug("[OP6911] Client X.509 certificate x5t#S256 binding check passed");
		return true;
	}
}
