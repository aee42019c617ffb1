/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;
import net.jcip.annotations.Immutable;


/**
 * PKI mutual TLS client authentication, {@code tls_client_auth} (RFC 8705,
 * section 2.1): the certificate is issued by a trusted CA and bound to the
 * client by its registered subject.
 */
@Immutable
public final class PKITLSClientAuthentication extends TLSClientAuthentication {


	/**
	 * Creates a new PKI mutual TLS client authentication.
	 *
	 * @param clientID    The client ID. Must not be {@code null}.
	 * @param certificate The client X.509 certificate. Must not be
	 *                    {@code null}.
	 */
	public PKITLSClientAuthentication(final ClientID clientID, final X509Certificate certificate) {

		super(ClientAuthenticationMethod.TLS_CLIENT_AUTH, clientID, certificate);
	}
}
