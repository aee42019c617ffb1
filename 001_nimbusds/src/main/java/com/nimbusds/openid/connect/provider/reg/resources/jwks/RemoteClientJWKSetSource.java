package com.nimbusds.openid.connect.provider.reg.resources.jwks;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Source of the JWK sets that clients publish at their {@code jwks_uri}.
 */
@FunctionalInterface
public interface RemoteClientJWKSetSource {
	
	
	/**
	 * Gets the JWK set of the specified client.
	 *
	 * @param clientID     The client identifier. Must not be
	 *                     {@code null}.
	 * @param jwkSetURI    The client's JWK set URI. Must not be
	 *                     {@code null}.
	 * @param forceRefresh If {@code true} the JWK set is retrieved
	 *                     again, bypassing any cache, for example when a
	 *                     client signs with a key not found in the cached
	 *                     set (key rotation).
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if none is available.
	 *
	 * @throws IOException If the JWK set couldn't be retrieved.
	 */
	@Nullable
	JWKSet getRemoteJWKSet(final ClientID clientID,
			       final URI jwkSetURI,
			       final boolean forceRefresh,
			       final TenantContext tenantCtx)
		throws IOException;
}
