package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TID;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Cache for request JWT claims obtained from a request URI.
 */
public interface RequestJWTClaimsCache {


	/**
	 * Causes the cache to store (or overwrite if already present) the
	 * request JWT claims for the specified request URI.
	 *
	 * @param requestURI      The request URI. Must not be {@code null}.
	 * @param claims          The JWT claims. Must not be {@code null}.
	 * @param lifetimeSeconds The cache entry lifetime, in seconds.
	 */
	void cacheRequestJWTClaims(final URI requestURI, final RequestJWTClaims claims, final long lifetimeSeconds);
	
	
	/**
	 * Gets the cached request JWT claims associated with the specified
	 * request URI.
	 *
	 * @param requestURI The request URI. Must not be {@code null}.
	 *
	 * @return The request JWT claims, {@code null} if none.
	 */
	@Nullable
	RequestJWTClaims getCachedRequestJWTClaims(final URI requestURI);
	
	
	/**
	 * Removes the cached request JWT claims associated with the
	 * specified request URI.
	 *
	 * @param requestURI The request URI. Must not be {@code null}.
	 *
	 * @return The JWT claim set that was removed, {@code null} if none.
	 */
	@Nullable
	RequestJWTClaims removeCachedRequestJWTClaims(final URI requestURI);
	
	
	/**
	 * Deletes all cached request JWT claims (if any) associated with the
	 * specified client ID.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not applicable.
	 */
	void deleteCachedRequestJWTClaims(final ClientID clientID, @Nullable final TID tenantID);
}
