package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web session bootstrap (WSB) ID token claim.
 */
public interface WebSessionBootstrapIDTokenClaim {


	/**
	 * The claim name.
	 */
	String NAME = "wsb";


	/**
	 * Determines if the web session bootstrap ID token claim is
	 * required.
	 *
	 * @param authorizedScope The authorised scope, {@code null} if not
	 *                        determined.
	 * @param tenantCtx       The tenant context, {@code null} if not
	 *                        determined.
	 *
	 * @return {@code true} if the claim is required, else {@code false}.
	 */
	static boolean isRequired(@Nullable Scope authorizedScope, @Nullable TenantContext tenantCtx) {

		// Check config prefs if WSB is enabled
		WebSessionBootstrapConfiguration wsbConfig = WebSessionBootstrapConfiguration.from(tenantCtx);
		// If WSB is disabled, the claim is never required, whatever scope was granted.
		if (! wsbConfig.enable) {
			return false;
		}

		// A null scope, when none was determined, means the claim is not required.
		return authorizedScope != null && authorizedScope.contains(wsbConfig.tokenScope);
	}
}
