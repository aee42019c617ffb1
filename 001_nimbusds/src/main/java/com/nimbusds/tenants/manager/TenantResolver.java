package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantRemovedEventListener;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolves the tenant context of a request from its issuer and tenant ID.
 * In a single-tenant deployment every request goes to the single tenant,
 * and an issuer, if given, must be its issuer or an issuer alias. In a
 * multi-tenant deployment the tenant is looked up in the tenants registry
 * and must be enabled.
 */
@ThreadSafe
public class TenantResolver implements TenantEventListenerRegistry {


	/**
	 * The tenants registry, {@code null} for a single-tenant deployment.
	 */
	private final @Nullable TenantRegistry registry;


	/**
	 * The single tenant, {@code null} for a multi-tenant deployment.
	 */
	private final @Nullable Tenant singleTenant;


	/**
	 * Creates a new resolver for a single-tenant deployment.
	 *
	 * @param singleTenant The single tenant.
	 */
	public TenantResolver(final Tenant singleTenant) {
		// A null registry marks single-tenant. The constructor used picks the branch taken in
		// resolveTenantContext.
		this.registry = null;
		this.singleTenant = singleTenant;
	}


	/**
	 * Creates a new resolver for a multi-tenant deployment.
	 *
	 * @param registry The tenants registry.
	 */
	public TenantResolver(final TenantRegistry registry) {
		this.registry = registry;
		this.singleTenant = null;
	}


	/**
	 * Sets the key store of the tenants, for the JWK sets that
	 * {@link CachingJWKSetLoader} loads.
	 *
	 * @param keyStore The key store.
	 */
	public void setKeyStore(final TenantKeyStore keyStore) {
		// The key store is set on the CachingJWKSetLoader class, not on this resolver, so it
		// applies to every user of that class.
		CachingJWKSetLoader.setKeyStore(keyStore);
	}


	/**
	 * Resolves a tenant context.
	 *
	 * @param issuer The issuer, {@code null} or blank if not specified.
	 * @param tid    The tenant ID, {@code null} or blank if not
	 *               specified.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no enabled tenant matches.
	 */
	public TenantContext resolveTenantContext(final @Nullable String issuer, final @Nullable String tid)
		throws TenantUnavailableException {

		// Blank strings count as not specified. Non-blank values are trimmed, so the TID
		// constructor can't throw here.
		return resolveTenantContext(
			StringUtils.isNotBlank(issuer) ? new Issuer(issuer.trim()) : null,
			StringUtils.isNotBlank(tid) ? new TID(tid.trim()) : null);
	}


	/**
	 * Resolves a tenant context.
	 *
	 * @param issuer The issuer, {@code null} if not specified.
	 * @param tid    The tenant ID, {@code null} if not specified.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no enabled tenant matches.
	 */
	public TenantContext resolveTenantContext(final @Nullable Issuer issuer, final @Nullable TID tid)
		throws TenantUnavailableException {

		if (registry == null) {

			// In single-tenant mode the tenant ID is ignored, and a missing issuer selects the
			// single tenant.
			if (issuer == null || issuer.equals(singleTenant.getIssuer())) {
				return singleTenant;
			}

			if (singleTenant.getIssuerAliases().isAllowed(issuer)) {
				// Each resolution by alias creates a new Tenant copy, with no cached attributes.
				return Tenant.switchToIssuerAlias(singleTenant, issuer);
			}

			throw new TenantUnavailableException("Unknown issuer: " + issuer);
		}

		// At least one is required. The registry receives both, and either may be null.
		if (issuer == null && tid == null) {
			throw new TenantUnavailableException("Missing issuer and tenant ID");
		}

		Tenant tenant = registry.getTenant(tid, issuer);

		if (tenant == null) {
			throw new TenantUnavailableException("Unknown tenant: tid=" + tid + " iss=" + issuer);
		}

		// Checked after the lookup, so the message tells a disabled tenant apart from an unknown
		// one.
		if (! tenant.isEnabled()) {
			throw new TenantUnavailableException("Tenant disabled: tid=" + tenant.getTenantID());
		}

		return tenant;
	}


	/**
	 * Registers a tenant removed event listener with the tenants
	 * registry. Does nothing in a single-tenant deployment, where no
	 * tenant is removed.
	 */
	@Override
	public void register(final TenantRemovedEventListener listener) {
		if (registry != null) {
			registry.register(listener);
		}
	}


	@Override
	public boolean unregister(final TenantRemovedEventListener listener) {
		// Always false in a single-tenant deployment.
		return registry != null && registry.unregister(listener);
	}
}
