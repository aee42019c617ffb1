package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Immutable tenant configuration of the subject session store: the default
 * lifetimes of the sessions that don't specify their own. Read from the
 * tenant properties with the {@link #PREFIX}, system properties override
 * them.
 *
 * <ul>
 *     <li>sessionStore.maxLifetime - The default maximum session lifetime,
 *         in minutes, zero or negative for no limit. The default is 1440
 *         (1 day).
 *     <li>sessionStore.authLifetime - The default lifetime of the subject
 *         authentication in a session, in minutes, zero or negative for no
 *         limit. The default is no limit.
 *     <li>sessionStore.maxIdleTime - The default maximum session idle
 *         time, in minutes, zero or negative for no limit. The default is
 *         60 (1 hour).
 * </ul>
 */
@Immutable
public final class TenantConfiguration implements LoggableConfiguration {


	/**
	 * The prefix of the properties.
	 */
	public static final String PREFIX = "sessionStore.";


	/**
	 * The default maximum session lifetime, in minutes: 1440 (1 day).
	 */
	public static final long DEFAULT_MAX_LIFETIME = 1440L;


	/**
	 * The default authentication lifetime: no limit.
	 */
	public static final long DEFAULT_AUTH_LIFETIME = -1L;


	/**
	 * The default maximum session idle time, in minutes: 60 (1 hour).
	 */
	public static final long DEFAULT_MAX_IDLE_TIME = 60L;


	/**
	 * The default maximum session lifetime, in minutes, negative for no
	 * limit.
	 */
	public final long maxLifetime;


	/**
	 * The default authentication lifetime, in minutes, negative for no
	 * limit.
	 */
	public final long authLifetime;


	/**
	 * The default maximum session idle time, in minutes, negative for no
	 * limit.
	 */
	public final long maxIdleTime;


	/**
	 * Creates a new subject session store tenant configuration.
	 *
	 * @param props The tenant properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public TenantConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			// Zero and negative values become -1, so a tenant default is never zero. Zero in a
			// session means "not specified", so a zero default would leave the lifetime
			// unresolved. For example, 0 becomes -1, -5 becomes -1, and 30 stays 30.
			maxLifetime = noLimitIfNotPositive(pr.getOptLong(PREFIX + "maxLifetime", DEFAULT_MAX_LIFETIME));
			authLifetime = noLimitIfNotPositive(pr.getOptLong(PREFIX + "authLifetime", DEFAULT_AUTH_LIFETIME));
			maxIdleTime = noLimitIfNotPositive(pr.getOptLong(PREFIX + "maxIdleTime", DEFAULT_MAX_IDLE_TIME));
		} catch (PropertyParseException e) {
			// Adds the property key so the failing setting can be found.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	/**
	 * Returns -1 (no limit) for a zero or negative lifetime, else the
	 * lifetime.
	 */
	private static long noLimitIfNotPositive(final long minutes) {
		return minutes > 0 ? minutes : -1L;
	}


	@Override
	public void log() {

		// Values are -1 or positive after normalisation, so "no limit" covers every non-positive
		// setting.
		Loggers.MAIN.info("[SS0100] Subject session store default max lifetime: {}", maxLifetime > 0 ? maxLifetime + " min" : "no limit");
		Loggers.MAIN.info("[SS0101] Subject session store default auth lifetime: {}", authLifetime > 0 ? authLifetime + " min" : "no limit");
		Loggers.MAIN.info("[SS0102] Subject session store default max idle time: {}", maxIdleTime > 0 ? maxIdleTime + " min" : "no limit");
	}


	/**
	 * Saves this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}


	/**
	 * Returns the subject session store configuration of the specified
	 * tenant, cached in its context, else created from its properties and
	 * cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx)
		throws ConfigurationException {

		// Cached under the class name. A tenant reads its properties only on the first call. A
		// configuration error isn't cached, so it is thrown again on every call until the
		// properties are fixed.
		TenantConfiguration config = tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);

		if (config != null) {
			return config;
		}

		config = new TenantConfiguration(tenantCtx.getTenantProperties());
		// Overwrites any configuration already cached in the context.
		config.cacheInto(tenantCtx);
		return config;
	}
}
