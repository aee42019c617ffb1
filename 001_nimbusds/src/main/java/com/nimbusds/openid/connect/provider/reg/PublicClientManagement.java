package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Public interface for the management of previously registered OpenID
 * Connect clients.
 *
 */
public interface PublicClientManagement extends PublicClientRegistration {
	
	
	/**
	 * Reads the client metadata of a registered client by its client ID.
	 *
	 * @param request   The read request. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The client information, or an error response if the request
	 *         failed.
	 */
	ClientRegistrationResponse readClient(final ClientReadRequest request,
					      final TenantContext tenantCtx);
	
	
	/**
	 * Updates the client metadata of a registered client. The provider
	 * may update the client ID and secret, if requested.
	 *
	 * @param request The update request. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated client information, or an error response if the
	 *         update failed.
	 */
	default ClientRegistrationResponse updateClient(final OIDCClientUpdateRequest request, final TenantContext tenantCtx) {
		// Convenience overload that always performs a real update. It is never a dry run.
		return updateClient(request, false, tenantCtx);
	}
	
	
	/**
	 * Updates the client metadata of a registered client. The provider
	 * may update the client ID and secret, if requested.
	 *
	 * @param request The update request. Must not be {@code null}.
	 * @param dryRun  If {@code true} does a dry run of the operation
	 *                without making any changes in the client registry.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated client information, or an error response if the
	 *         update failed.
	 */
	ClientRegistrationResponse updateClient(final OIDCClientUpdateRequest request,
						final boolean dryRun,
						final TenantContext tenantCtx);
	
	
	/**
	 * Deletes a registered client with its client ID and registration
	 * access token.
	 *
	 * @param request The delete request. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code null} if the client was successfully deleted, else
	 *         an error response.
	 */
	@Nullable
	ClientRegistrationErrorResponse deleteClient(final ClientDeleteRequest request,
						     final TenantContext tenantCtx);


	/**
	 * Deletes all OpenID Connect clients (public and confidential) from
	 * the registry.
	 *
	 * <p><strong>Warning:</strong> Use with caution, mainly for test
	 * setup.
	 *
	 * @param tenantID The tenant ID, {@code null} if one is not set.
	 */
	void clear(@Nullable final TID tenantID);
}
