package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Cache for the JWK sets of clients retrieved from their {@code jwks_uri}.
 */
public interface JWKSetCache {
	
	
	/**
	 * Caches (or overwrites) the JWK set of the specified client. Has no
	 * effect if the client is not registered.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void cacheJWKSet(final ClientID clientID, final JWKSet jwkSet, final TenantContext tenantCtx);
	
	
	/**
	 * Gets the cached JWK set of the specified client.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if none is cached.
	 */
	@Nullable
	JWKSet getCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx);
	
	
	/**
	 * Deletes the cached JWK set (if any) of the specified client.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void deleteCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx);
}
