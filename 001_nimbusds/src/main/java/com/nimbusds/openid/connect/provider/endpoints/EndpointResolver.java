package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolver for the OpenID Provider endpoints. 
 */
public interface EndpointResolver extends PAREndpointResolver, TokenEndpointResolver, IntrospectionEndpointResolver, RegistrationEndpointResolver, CIBAEndpointResolver, FederationEndpointResolver {
	
	
	/**
	 * Resolves the JWK (JSON Web Key) set URI for the specified OpenID
	 * Provider issuer.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The JWK set URI. 
	 */
	URI resolveJWKSetURI(final Issuer issuer);

	/**
	 * Resolves the signed JWKS URI for the specified OpenID Provider
	 * issuer.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The JWK set URI.
	 */
	URI resolveSignedJWKSetURI(final Issuer issuer);

	/**
	 * Resolves the authorisation endpoint URI for the specified OpenID
	 * Provider issuer.
	 *
	 * @param tenantCtx The OP tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation endpoint URI.
	 */
	URI resolveAuthorizationEndpointURI(final TenantContext tenantCtx);

	/**
	 * Resolves the token revocation endpoint URI for the specified
	 * OpenID Provider issuer.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The token revocation endpoint URI.
	 */
	URI resolveRevocationEndpointURI(final Issuer issuer);

	/**
	 * Resolves the UserInfo endpoint URI for the specified OpenID
	 * Provider issuer.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The UserInfo endpoint URI.
	 */
	URI resolveUserInfoEndpointURI(final Issuer issuer);

	/**
	 * Resolves the RP-initiated logout endpoint URI for the specified
	 * OpenID Provider issuer.
	 *
	 * @param tenantCtx The OP tenant context. Must not be {@code null}.
	 * 
	 * @return The RP-initiated logout endpoint URI, {@code null} to
	 *         indicate that RP-initiated logout is not supported.
	 */
	@Nullable URI resolveEndSessionEndpointURI(final TenantContext tenantCtx);

	/**
	 * Resolves the HTML iframe URI for subject session checking.
	 *
	 * @param tenantCtx The OP tenant context. Must not be {@code null}.
	 * 
	 * @return The subject session check HTML iframe URI,
	 *         {@code null} to indicate that session checking is not 
	 *         supported.
	 */
	@Nullable URI resolveCheckSessionIframeURI(final TenantContext tenantCtx);

	/**
	 * Resolves the policy page URL.
	 *
	 * @param tenantCtx The OP tenant context. Must not be {@code null}.
	 * 
	 * @return The policy page URL, {@code null} if not specified.
	 */
	@Nullable URI resolvePolicyURI(final TenantContext tenantCtx);

	/**
	 * Resolves the terms of service URL.
	 *
	 * @param tenantCtx The OP tenant context. Must not be {@code null}.
	 * 
	 * @return The terms of service URL, {@code null} if not specified.
	 */
	@Nullable URI resolveTermsOfServiceURI(final TenantContext tenantCtx);

	/**
	 * Resolves the service documentation URL.
	 *
	 * @param tenantCtx The OP tenant context. Must not be {@code null}.
	 * 
	 * @return The service documentation URL, {@code null} if not specified.
	 */
	@Nullable URI resolveServiceDocsURI(final TenantContext tenantCtx);
}
