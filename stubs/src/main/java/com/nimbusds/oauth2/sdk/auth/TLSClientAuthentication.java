/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;


/**
 * Base for mutual TLS client authentication (RFC 8705, section 2): the
 * client X.509 certificate of the TLS connection plus the
 * {@code client_id} form parameter.
 */
public abstract class TLSClientAuthentication extends ClientAuthentication {


	/**
	 * The client X.509 certificate.
	 */
	private final X509Certificate certificate;


	/**
	 * Creates a new TLS client authentication.
	 *
	 * @param method      The method. Must not be {@code null}.
	 * @param clientID    The client ID. Must not be {@code null}.
	 * @param certificate The client X.509 certificate. Must not be
	 *                    {@code null}.
	 */
	protected TLSClientAuthentication(final ClientAuthenticationMethod method,
					  final ClientID clientID,
					  final X509Certificate certificate) {

		super(method, clientID);
		if (certificate == null) {
			throw new IllegalArgumentException("The client X.509 certificate must not be null");
		}
		this.certificate = certificate;
	}


	/**
	 * Returns the client X.509 certificate.
	 *
	 * @return The certificate.
	 */
	public X509Certificate getClientX509Certificate() {

		return certificate;
	}


	@Override
	public Set<String> getFormParameterNames() {

		return Set.of("client_id");
	}


	/**
	 * Puts the {@code client_id} form parameter into the request body
	 * and the certificate into the request.
	 */
	@Override
	public void applyTo(final HTTPRequest httpRequest) {

		// Unlike the library, which rejects a request that is not a form-encoded POST, this stub
		// adds the parameter to any request without checking.
		appendFormParameters(httpRequest, Map.of("client_id", List.of(getClientID().getValue())));
		httpRequest.setClientX509Certificate(certificate);
	}
}
