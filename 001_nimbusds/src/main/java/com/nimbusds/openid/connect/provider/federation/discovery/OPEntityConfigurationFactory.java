package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Self-signed OpenID Provider entity configuration factory.
 */
public interface OPEntityConfigurationFactory {


	/**
	 * Factory method for composing a self-signed OpenID Provider entity
	 * configuration.
	 *
	 * @param tenantCtx The tenant context. It must supply information
	 *                  about the endpoints and algorithms of the issuing
	 *                  OpenID Provider. Must not be {@code null}.
	 *
	 * @return The self-signed entity statement or {@code null} if
	 *         OpenID Connect Federation 1.0 is not enabled for the
	 *         tenant.
	 */
	@Nullable
	EntityStatement compose(final TenantContext tenantCtx);
}
