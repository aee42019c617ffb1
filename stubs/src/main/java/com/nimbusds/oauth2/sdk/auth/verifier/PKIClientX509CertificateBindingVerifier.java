/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;


/**
 * Verifies that a CA-issued client X.509 certificate of
 * {@code tls_client_auth} is bound to the client, for example by its
 * registered subject DN (RFC 8705, section 2.1.2).
 *
 * @param <T> The context object type.
 */
public interface PKIClientX509CertificateBindingVerifier<T> {


	/**
	 * Verifies the binding of the certificate to the client.
	 *
	 * @param clientID    The claimed client ID.
	 * @param certificate The client X.509 certificate.
	 * @param context     The context.
	 *
	 * @throws InvalidClientException If the certificate isn't bound to
	 *                                the client.
	 */
	void verifyCertificateBinding(final ClientID clientID,
				      final X509Certificate certificate,
				      final Context<T> context)
		throws InvalidClientException;
}
