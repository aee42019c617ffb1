/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.security.cert.X509Certificate;

import com.nimbusds.oauth2.sdk.id.ClientID;
import net.jcip.annotations.Immutable;


/**
 * Self-signed certificate mutual TLS client authentication,
 * {@code self_signed_tls_client_auth} (RFC 8705, section 2.2): the
 * certificate public key must be in the client's registered JWK set.
 */
@Immutable
public final class SelfSignedTLSClientAuthentication extends TLSClientAuthentication {


	/**
	 * Creates a new self-signed certificate mutual TLS client
	 * authentication.
	 *
	 * @param clientID    The client ID. Must not be {@code null}.
	 * @param certificate The client X.509 certificate. Must not be
	 *                    {@code null}.
	 */
	public SelfSignedTLSClientAuthentication(final ClientID clientID, final X509Certificate certificate) {

		super(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH, clientID, certificate);
	}
}
