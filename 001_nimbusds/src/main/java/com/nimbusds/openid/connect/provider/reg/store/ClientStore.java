package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.ClientInformationAppender;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect client store.
 *
 * <p>Stores the client information and JSON Web Key (JWK) sets.
 */
public interface ClientStore extends JWKSetCache, RequestJWTClaimsCache {
	
	
	/**
	 * Adds the specified OpenID Connect client information.
	 *
	 * @param clientInfo The client information. Its OAuth 2.0 client
	 *                   identifier must not be {@code null}. Must not
	 *                   be {@code null}.
	 * @param jwkSet     The JWK set to associate with the client,
	 *                   {@code null} if the client doesn't use a JWK
	 *                   set.
	 * @param tenantCtx  The tenantCtx. Must not be {@code null}.
	 *
	 * @return {@code true} if the client information was successfully
	 *         added, {@code false} if a client with the same OAuth 2.0
	 *         client identifier already exists.
	 */
	boolean add(final OIDCClientInformation clientInfo, final @Nullable JWKSet jwkSet, final TenantContext tenantCtx);
	
	
	/**
	 * Gets the specified OpenID Connect client.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if not found.
	 */
	@Nullable
	OIDCClientInformation get(final ClientID clientID, final TenantContext tenantCtx);
	
	
	/**
	 * Gets all OpenID Connect clients associated with the specified
	 * tenant.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 * @param appender  Appends the retrieved client info. Must not be
	 *                  {@code null}.
	 */
	void getAll(final TenantContext tenantCtx, final ClientInformationAppender appender);
	

	/**
	 * Updates the specified OpenID Connect client information.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 * @param jwkSet     The JWK set to associate with the client,
	 *                   {@code null} if the client doesn't use a JWK
	 *                   set.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the client information was successfully
	 *         updated, {@code false} if no client with the same OAuth 2.0
	 *         client ID was found, or no updates to the current
	 *         client information were done.
	 */
	boolean update(final OIDCClientInformation clientInfo, final @Nullable JWKSet jwkSet, final TenantContext tenantCtx);
	
	
	/**
	 * Updates the client secret of the specified OpenID Connect client 
	 * information.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param newSecret The new client secret, {@code null} for none.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the client secret was successfully
	 *         updated, {@code false} if no client with the same OAuth 2.0
	 *         client ID was found.
	 */
	boolean updateClientSecret(final ClientID clientID, final @Nullable Secret newSecret, final TenantContext tenantCtx);


	/**
	 * Deletes the specified OpenID Connect client information.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the client information was deleted,
	 *         {@code false} if no client with the specified OAuth 2.0
	 *         client ID was found.
	 */
	boolean delete(final ClientID clientID, final TenantContext tenantCtx);
	
	
	/**
	 * Clears the store entries for the specified tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} for a tenant-less
	 *                 environment.
	 */
	void clear(final @Nullable TID tenantID);
	
	
	/**
	 * Shuts down the store.
	 */
	void shutdown();
}
