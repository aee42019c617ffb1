package com.nimbusds.authzstore;


import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Authorisation store whose tokens can also be inspected in full, for
 * token introspection (RFC 7662) and the UserInfo endpoint.
 */
public interface InspectableAuthorizationStore extends AuthorizationStore {


	/**
	 * Inspects the specified access token, without using it up.
	 *
	 * @param token     The access token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The inspected token, {@code null} if invalid, expired or
	 *         revoked.
	 */
	@Nullable InspectedAccessToken inspect(final AccessToken token, final TenantContext tenantCtx);


	/**
	 * Inspects the specified refresh token.
	 *
	 * @param token     The refresh token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation of the refresh token, {@code null} if
	 *         invalid, expired or revoked.
	 */
	@Nullable AuthorizationRecord inspect(final RefreshToken token, final TenantContext tenantCtx);
}
