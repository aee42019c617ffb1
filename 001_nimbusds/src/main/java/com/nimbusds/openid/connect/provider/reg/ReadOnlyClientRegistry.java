package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only access to the registered OpenID Connect clients.
 */
public interface ReadOnlyClientRegistry {
	
	
	/**
	 * Gets the registered client with the specified identifier.
	 *
	 * @param clientID  The client identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The client information, {@code null} if no client with
	 *         the identifier is registered.
	 */
	@Nullable
	OIDCClientInformation getClient(final ClientID clientID, final TenantContext tenantCtx);
}
