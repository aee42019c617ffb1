/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.security.cert.X509Certificate;


/**
 * X.509 certificate helper methods.
 */
public final class X509CertificateUtils {


	/**
	 * Returns {@code true} if the certificate is self-issued: its issuer
	 * and subject distinguished names are equal (RFC 5280, section 3.2).
	 *
	 * @param cert The certificate. Must not be {@code null}.
	 *
	 * @return {@code true} if self-issued.
	 */
	public static boolean isSelfIssued(final X509Certificate cert) {
		return cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal());
	}


	/**
	 * Prevents instantiation.
	 */
	private X509CertificateUtils() {}
}
