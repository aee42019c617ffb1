package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationInterceptor;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.Optional;
import java.util.Set;

/**
 * Client authentication SPI utilities.
 */
public class ClientAuthenticationSPIUtils {
	
	
	/**
	 * Loads an optional private_key_jwt certificate verifier from the
	 * available service provider interface (SPI) implementations.
	 *
	 * @param initCtx The init context, {@code null} if not required.
	 *
	 * @return The certificate verifier, empty if not available.
	 */
	public static Optional<PrivateKeyJWTCertificateVerifier> loadCertificateVerifier(final InitContext initCtx) {

		// Only a single enabled verifier is expected; when none is available the loader result is
		// null and is mapped to an empty Optional.
		return Optional.ofNullable(ExtendedServiceLoaderUtility.loadSingleEnabled(PrivateKeyJWTCertificateVerifier.class, initCtx, "OP6221"));
	}
	
	
	/**
	 * Creates a {@code private_key_jwt} certificate verifier context
	 * instance.
	 *
	 * @param jwsHeader  The JWS header of the JWT. Must not be
	 *                   {@code null}.
	 * @param clientInfo The OpenID client information. Must not be
	 *                   {@code null}.
	 * @param authID     The client authentication ID. Must not be
	 *                   {@code null}.
	 * @param opIssuer   The OpenID provider issuer. Must not be
	 *                   {@code null}.
	 *
	 * @return The context.
	 */
	static PrivateKeyJWTContext createCertificateVerifierContext(final JWSHeader jwsHeader,
								     final OIDCClientInformation clientInfo,
								     final ClientAuthenticationID authID,
								     final Issuer opIssuer) {
		
		// The middle check uses the non-short-circuit & operator; with booleans the outcome is the
		// same as &&, only both sides are always evaluated.
		assert jwsHeader != null && clientInfo != null && (authID != null & opIssuer != null);
		
		// The anonymous context captures the four arguments by reference and returns them
		// unchanged on every call.
		return new PrivateKeyJWTContext() {
			@Override
			public JWSHeader getJWSHeader() {
				return jwsHeader;
			}
			
			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}
			
			@Override
			public ClientAuthenticationID getID() {
				return authID;
			}
			
			@Override
			public Issuer getIssuer() {
				return opIssuer;
			}
		};
	}
	
	
	/**
	 * Loads zero or more client authentication interceptors from the
	 * available service provider interface (SPI) implementations.
	 *
	 * @param initCtx The init context, {@code null} if not required.
	 *
	 * @return The interceptors, may be empty.
	 */
	public static Set<ClientAuthenticationInterceptor> loadInterceptors(final InitContext initCtx) {
		
		// All interceptors found are returned, enabled or not; ClientAuthenticator checks
		// isEnabled on each one before calling it.
		return ExtendedServiceLoaderUtility.loadMultiple(ClientAuthenticationInterceptor.class, initCtx, "OP6222");
	}
	
	
	/**
	 * Creates a client authentication interceptor context instance.
	 *
	 * @param clientInfo The OpenID client information. Must not be
	 *                   {@code null}.
	 * @param authID     The client authentication ID. Must not be
	 *                   {@code null}.
	 * @param opIssuer   The OpenID provider issuer. Must not be
	 *                   {@code null}.
	 *
	 * @return The context.
	 */
	static com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationContext createInterceptorContext(
		final OIDCClientInformation clientInfo,
		final ClientAuthenticationID authID,
		final Issuer opIssuer) {
		
		assert clientInfo != null && authID != null && opIssuer != null;
		
		// Fully qualified because this SPI context interface shares its simple name with the
		// package's own ClientAuthenticationContext class.
		return new com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationContext() {
			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}
			
			@Override
			public ClientAuthenticationID getID() {
				return authID;
			}
			
			@Override
			public Issuer getIssuer() {
				return opIssuer;
			}
		};
	}
}
