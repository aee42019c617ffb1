package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Internal interface for the deletion of registered OpenID Connect
 * clients, without a registration access token.
 */
public interface InternalClientDeletion {
	
	
	/**
	 * Deletes the registered client with the specified identifier.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the client was deleted, {@code false} if
	 *         no client with the identifier was found.
	 */
	boolean delete(final ClientID clientID, final TenantContext tenantCtx);
}
