package com.nimbusds.openid.connect.provider.checksession;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Check session configuration (OpenID Connect Session Management 1.0).
 *
 * <p>Property: {@code op.checkSession.iframe}, the URI of the check session
 * iframe, absolute or relative to the issuer. Optional: when not set
 * session management is disabled, no check session iframe is advertised
 * and no session state is issued with the authentication responses.
 */
@Immutable
public final class CheckSessionConfiguration implements LoggableConfiguration {


	/**
	 * The check session iframe URI, absolute or relative to the issuer,
	 * {@code null} if session management is disabled.
	 */
	public final @Nullable URI iframe;


	/**
	 * Creates a new check session configuration.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public CheckSessionConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// With no default, an unset property leaves the iframe null, which disables session
			// management.
			iframe = pr.getOptURI("op.checkSession.iframe", null);
		} catch (PropertyParseException e) {
			// The property key is added so a bad value can be traced to its configuration entry.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP2800] Check session iframe: {}", iframe != null ? iframe : "none (disabled)");
	}


	/**
	 * Caches this configuration in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// Keyed by class name, so a tenant context holds at most one cached instance and a later
		// call replaces it.
		tenantCtx.setAttribute(CheckSessionConfiguration.class.getName(), this);
	}


	/**
	 * Returns the cached check session configuration from the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration, {@code null} if not cached.
	 */
	public static @Nullable CheckSessionConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(CheckSessionConfiguration.class.getName(), CheckSessionConfiguration.class);
	}


	/**
	 * Returns the check session configuration for the specified tenant
	 * context, parsing and caching it on the first call.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public static CheckSessionConfiguration from(final TenantContext tenantCtx) {

		// A cached instance is reused, so the tenant properties are parsed only while nothing is
		// cached.
		CheckSessionConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Parses from the tenant's own properties, so each tenant can set or leave out its own
		// iframe.
		config = new CheckSessionConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
