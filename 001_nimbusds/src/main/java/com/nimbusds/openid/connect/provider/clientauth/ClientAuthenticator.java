package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.JWTAuthentication;
import com.nimbusds.oauth2.sdk.auth.PKITLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.SelfSignedTLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.TLSClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.verifier.ClientAuthenticationVerifier;
import com.nimbusds.oauth2.sdk.auth.verifier.Context;
import com.nimbusds.oauth2.sdk.auth.verifier.Hint;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.oauth2.sdk.auth.verifier.JWTAudienceCheck;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationInterceptor;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client authenticator.
 */
@ThreadSafe
public class ClientAuthenticator {


	/**
	 * The endpoint resolver.
	 */
	private final @Nullable GenericEndpointResolver endpointResolver;


	/**
	 * Remote JWK set source for client authentication of confidential
	 * clients.
	 */
	private final RemoteClientJWKSetSource remoteClientJWKSetSource;


	/**
	 * Optional X.509 certificate verifier for certificate-based
	 * {@code private_key_jwt} authentication.
	 */
	private final @Nullable PrivateKeyJWTCertificateVerifier certVerifier;


	/**
	 * The expended token registry for checking JWT ID reuse.
	 */
	private final ExpendedTokenRegistry expendedTokenRegistry;


	/**
	 * The client authentication interceptors.
	 */
	private final Set<ClientAuthenticationInterceptor> interceptors;


	/**
	 * Creates a new client authenticator.
	 *
	 * @param endpointResolver         The endpoint resolver, {@code null}
	 *                                 not available.
	 * @param remoteClientJWKSetSource The remote JWK set source. Must not
	 *                                 be {@code null}.
	 * @param certVerifier             Optional X.509 certificate
	 *                                 verifier for certificate-based
	 *                                 {@code private_key_jwt}
	 *                                 authentication, {@code null} not
	 *                                 used.
	 * @param expendedTokenRegistry    The expended token registry. Must
	 *                                 not be {@code null}.
	 * @param interceptors             The client authentication
	 *                                 interceptors. Must not be
	 *                                 {@code null}.
	 */
	public ClientAuthenticator(final @Nullable GenericEndpointResolver endpointResolver,
				   final RemoteClientJWKSetSource remoteClientJWKSetSource,
				   final @Nullable PrivateKeyJWTCertificateVerifier certVerifier,
				   final ExpendedTokenRegistry expendedTokenRegistry,
				   final Set<ClientAuthenticationInterceptor> interceptors) {

		this.endpointResolver = endpointResolver;
		// Endpoint resolver and certificate verifier may be null, the other three collaborators
		// are required and rejected here with a NullPointerException.
		this.remoteClientJWKSetSource = Objects.requireNonNull(remoteClientJWKSetSource);
		this.certVerifier = certVerifier;
		this.expendedTokenRegistry = Objects.requireNonNull(expendedTokenRegistry);
		this.interceptors = Objects.requireNonNull(interceptors);
	}


	/**
	 * Returns the remote JWK set source.
	 *
	 * @return The remote JWK set source.
	 */
	public RemoteClientJWKSetSource getRemoteClientJWKSetSource() {

		return remoteClientJWKSetSource;
	}


	/**
	 * Creates a new client authentication verifier.
	 *
	 * @param clientInfo The client information. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The client authentication verifier.
	 */
	protected ClientAuthenticationVerifier<ClientAuthenticationContext> createClientAuthenticationVerifier(final OIDCClientInformation clientInfo,
													       final TenantContext tenantCtx) {

		// The aud check
		JWTAudienceCheck audCheck = JWTAudienceCheckResolver.resolve(
			clientInfo,
			TokenEndpointConfiguration.from(tenantCtx),
			tenantCtx.getTenantID());

		HashSet<Audience> expectedAudience = new HashSet<>();

		// The issuer is always an accepted JWT audience, whatever audience check mode applies.
		expectedAudience.add(new Audience(tenantCtx.getIssuer()));

		// Extra audiences, the endpoint URI and its aliases, are accepted only in the LEGACY check
		// mode and only when an endpoint resolver is present.
		if (endpointResolver != null && JWTAudienceCheck.LEGACY.equals(audCheck)) {
			expectedAudience.add(new Audience(endpointResolver.resolveEndpointURI(tenantCtx.getIssuer())));
			for (URI endpointAlias: endpointResolver.resolveExtraAudienceURIsForJWTAuth(tenantCtx.getIssuer())) {
				expectedAudience.add(new Audience(endpointAlias));
			}
		}

		// Replay prevention is optional: with authJWTPreventReplay off, no JTI checker is passed
		// and a reused JWT ID is not rejected here.
		return new ClientAuthenticationVerifier<>(
			new CredentialsSelector(remoteClientJWKSetSource, certVerifier),
			new ClientX509CertificateSubjectDNBindingVerifier(),
			expectedAudience,
			audCheck,
			TokenEndpointConfiguration.from(tenantCtx).authJWTPreventReplay ? new JTIChecker(expendedTokenRegistry) : null,
			TokenEndpointConfiguration.from(tenantCtx).authJWTExpMaxAhead);
	}



	/**
	 * Ensures that the client authentication method matches the
	 * registered one.
	 *
	 * @param authMethod The client authentication method. Must not be
	 *                   {@code null}.
	 * @param clientInfo The client information. Must not be {@code null}.
	 *
	 * @throws InvalidClientException If the specified client
	 *                                authentication method doesn't match
	 *                                the registered value.
	 */
	private static void ensureAuthMethodMatchesRegistered(final ClientAuthenticationMethod authMethod,
							      final OIDCClientInformation clientInfo)
		throws InvalidClientException {

		// Exact match required: a client registered for one method fails with any other, even an
		// enabled one.
		if (! authMethod.equals(clientInfo.getOIDCMetadata().getTokenEndpointAuthMethod()))
			throw InvalidClientException.NOT_REGISTERED_FOR_AUTH_METHOD;
	}


	/**
	 * Authenticates the specified client.
	 *
	 * @param clientInfo   The client information. Must not be
	 *                     {@code null}.
	 * @param clientAuth   The client authentication. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication ID. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 * @param log          The logger to use for exception stack traces.
	 *                     Must not be {@code null}.
	 *
	 * @throws InvalidClientException If client authentication failed.
	 */
	public void authenticate(final OIDCClientInformation clientInfo,
				 final ClientAuthentication clientAuth,
				 final ClientAuthenticationID clientAuthID,
				 final TenantContext tenantCtx,
				 final Logger log)
		throws InvalidClientException {

		assert clientInfo != null && clientAuth != null && clientAuthID != null && tenantCtx != null && log != null;

		// Lambda suppliers defer sanitizing and formatting until debug logging is actually on.
		log.debug("[OP6000]{} Attempting {} for client_id={} client_auth_id={}",
			() -> LogUtils.log(tenantCtx),
			clientAuth::getMethod,
			() -> LogSanitizer.sanitize(clientAuth.getClientID()),
			() -> clientAuthID
		);

		TokenEndpointConfiguration config = TokenEndpointConfiguration.from(tenantCtx);

		// Treat PKI TLS auth as self-signed TLS auth when the latter is enabled and registered
		final ClientAuthentication adjustedAuth;
		// With self-signed TLS auth enabled and registered for the client, a PKI TLS attempt is
		// handled as self-signed, so the enabled and registered method checks below see the
		// converted method.
		if (config.authMethods.contains(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH)
			&& ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH.equals(clientInfo.getOIDCMetadata().getTokenEndpointAuthMethod())) {
			adjustedAuth = convertPKIToSelfSignedAuth(clientAuth);
		} else {
			adjustedAuth = clientAuth;
		}

		try {
			// Disabled client authentication method?
			if (! config.authMethods.contains(adjustedAuth.getMethod())) {
				throw new UnsupportedClientAuthenticationException(adjustedAuth.getMethod());
			}

			// Disabled client authentication JWS algorithm?
			if (adjustedAuth instanceof JWTAuthentication) {
				final JWSAlgorithm jwsAlg = ((JWTAuthentication) adjustedAuth).getClientAssertion().getHeader().getAlgorithm();
				// A null algorithm list means no restriction on the JWS algorithm.
				if (config.authJWSAlgs != null && ! config.authJWSAlgs.contains(jwsAlg)) {
					throw new UnsupportedClientAuthenticationException(jwsAlg);
				}
			}

			// Registered client authentication method?
			ensureAuthMethodMatchesRegistered(adjustedAuth.getMethod(), clientInfo);

			Context<ClientAuthenticationContext> authCtx = new Context<>();

			authCtx.set(new ClientAuthenticationContext(clientAuthID, clientInfo, tenantCtx));

			// The remote JWK set hint is set only when the client registered a jwks_uri.
			final Set<Hint> verifierHints = clientInfo.getMetadata().getJWKSetURI() != null ? Collections.singleton(Hint.CLIENT_HAS_REMOTE_JWK_SET) : Collections.emptySet();

			try {
				createClientAuthenticationVerifier(clientInfo, tenantCtx)
					.verify(adjustedAuth, verifierHints, authCtx);

			} catch (JOSEException e) {
				// Key handling errors are a provider fault, not a client fault, so they escape as
				// ProviderException and bypass the error interceptors below.
				throw new ProviderException(e.getMessage(), e);
			}

			// Invoke any enabled interceptors managing client authentication
			for (final ClientAuthenticationInterceptor interceptor : interceptors) {
				if (! interceptor.isEnabled()) {
					continue;
				}
				// Interceptors receive the original clientAuth, not the converted one.
				interceptor.interceptSuccess(
					clientAuth,
					ClientAuthenticationSPIUtils.createInterceptorContext(
						clientInfo,
						clientAuthID,
						tenantCtx.getIssuer()));
			}
		} catch (InvalidClientException e) {

			// Invoke any enabled interceptors managing client authentication
			for (final ClientAuthenticationInterceptor interceptor : interceptors) {
				if (! interceptor.isEnabled()) {
					continue;
				}
				interceptor.interceptError(
					clientAuth,
					e,
					ClientAuthenticationSPIUtils.createInterceptorContext(
						clientInfo,
						clientAuthID,
						tenantCtx.getIssuer()));
			}

			// The same exception is rethrown after the error interceptors ran, so callers still
			// see the original failure.
			throw e;
		}
	}


	/**
	 * Converts a {@code tls_client_auth} (PKI) client authentication to
	 * a {@code self_signed_tls_client_auth} one with the same client ID
	 * and certificate. Other client authentications are returned
	 * unchanged.
	 *
	 * @param auth The client authentication. Must not be {@code null}.
	 *
	 * @return The adjusted client authentication.
	 */
	private static ClientAuthentication convertPKIToSelfSignedAuth(final ClientAuthentication auth) {

		// Only PKI TLS authentications are converted; everything else comes back as the same
		// instance.
		if (! (auth instanceof PKITLSClientAuthentication)) {
			return auth;
		}

		final TLSClientAuthentication tlsAuth = (TLSClientAuthentication)auth;
		final X509Certificate cert = tlsAuth.getClientX509Certificate();

		// Re-create as self-signed TLS client authentication
		return new SelfSignedTLSClientAuthentication(auth.getClientID(), cert);
	}
}
