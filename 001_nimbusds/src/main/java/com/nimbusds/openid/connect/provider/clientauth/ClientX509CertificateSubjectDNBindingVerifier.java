/*
 * Checks that a CA-issued client certificate presented for tls_client_auth names the same subject
 * DN the client registered, rejecting the client otherwise. Both DNs are compared as X500Principal
 * objects, not as raw strings.
 */
package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.auth.verifier.PKIClientX509CertificateBindingVerifier;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.oauth2.sdk.util.X509CertificateUtils;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 *  X.509 certificate subject DN binding verifier.
 */
public final class ClientX509CertificateSubjectDNBindingVerifier
	implements PKIClientX509CertificateBindingVerifier<ClientAuthenticationContext> {
	
	
	@Override
	public void verifyCertificateBinding(final ClientID clientID,
					     final X509Certificate certificate,
					     final Context<ClientAuthenticationContext> authCtx)
		throws InvalidClientException {
		
		// These assertions run only with assertions enabled; they state the expected caller
		// context: a CA-issued certificate and a tls_client_auth client.
		assert ! X509CertificateUtils.isSelfIssued(certificate);
		
		assert ClientAuthenticationMethod.TLS_CLIENT_AUTH.equals(authCtx.get().getOIDCClientInformation().getMetadata().getTokenEndpointAuthMethod());
		
		final X500Principal dn = certificate.getSubjectX500Principal();
		
		final String dnString = authCtx.get().getOIDCClientInformation().getMetadata().getTLSClientAuthSubjectDN();
		
		// A missing or blank registered DN is a rejection, not a pass.
		if (StringUtils.isBlank(dnString)) {
			throw new InvalidClientException("No tls_client_auth_subject_dn client metadata parameter to check the certificate subject DN");
		}
		
		// A malformed DN string makes this constructor throw IllegalArgumentException rather than
		// InvalidClientException.
		X500Principal metadataDN = new X500Principal(dnString);
		
		// Equality uses canonical DN form, so "CN=Client, O=Org" matches "cn=client,o=org".
		if (! metadataDN.equals(dn)) {
			throw new InvalidClientException("Client certificate subject DN doesn't match: Expected " + metadataDN + ", received " + dn);
		}
	}
}
