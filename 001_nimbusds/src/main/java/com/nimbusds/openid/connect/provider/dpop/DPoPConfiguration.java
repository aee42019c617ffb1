package com.nimbusds.openid.connect.provider.dpop;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * DPoP configuration.
 */
@Immutable
public final class DPoPConfiguration implements LoggableConfiguration {


	/**
	 * The DPoP configuration property key prefix.
	 */
	public static final String PREFIX = "op.dpop.";


	/**
	 * The default maximum DPoP proof clock skew, in seconds.
	 */
	public static final int DEFAULT_PROOF_MAX_CLOCK_SKEW = 120;


	/**
	 * The maximum DPoP proof clock skew, in seconds. Optional, defaults
	 * to {@link #DEFAULT_PROOF_MAX_CLOCK_SKEW}.
	 */
	public final int proofMaxClockSkew;


	/**
	 * The default maximum DPoP proof age, in seconds.
	 */
	public static final int DEFAULT_PROOF_MAX_AGE = 120;


	/**
	 * The maximum DPoP proof age, in seconds. Optional, defaults to
	 * {@link #DEFAULT_PROOF_MAX_AGE}.
	 */
	public final int proofMaxAge;


	/**
	 * Creates a new DPoP configuration.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public DPoPConfiguration(final Properties props)
		throws ConfigurationException {

		// The parsing mode is set by the second argument; any PropertyParseException thrown by the
		// retriever is caught below.
		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			// Falls back to 120 seconds when the property is absent.
			proofMaxClockSkew = pr.getOptInt(PREFIX + "proofMaxClockSkew", DEFAULT_PROOF_MAX_CLOCK_SKEW);

			// Zero and negative values are rejected, so the value is always at least 1 second.
			if (proofMaxClockSkew <= 0) {
				throw new PropertyParseException("The DPoP proof max clock skew must be greater than 0", PREFIX + "proofMaxClockSkew");
			}

			proofMaxAge = pr.getOptInt(PREFIX + "proofMaxAge", DEFAULT_PROOF_MAX_AGE);

			if (proofMaxAge <= 0) {
				throw new PropertyParseException("The DPoP proof max age must be greater than 0", PREFIX + "proofMaxAge");
			}

			// Max age must be at least the clock skew; with defaults of 120 and 120 this passes,
			// while an age of 60 with a skew of 120 fails.
			if (proofMaxAge < proofMaxClockSkew) {
				throw new PropertyParseException("The DPoP proof max age must not be shorter than " + PREFIX + "proofMaxClockSkew", PREFIX + "proofMaxAge");
			}

		} catch (PropertyParseException e) {
			// The message names the offending property key, so a bad setting can be found from the
			// log line alone.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	/**
	 * Prints the effective values, defaults included, with their seconds unit.
	 */
	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP6250] DPoP proof max clock skew: {}s", proofMaxClockSkew);
		ProviderLoggers.MAIN.info("[OP6251] DPoP proof max age: {}s", proofMaxAge);
	}


	/**
	 * Caches this configuration in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// Keyed by class name, so each tenant context holds at most one configuration.
		tenantCtx.setAttribute(DPoPConfiguration.class.getName(), this);
	}


	/**
	 * Returns the cached DPoP configuration from the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The DPoP configuration, {@code null} if not specified.
	 */
	public static @Nullable DPoPConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(DPoPConfiguration.class.getName(), DPoPConfiguration.class);
	}


	/**
	 * Returns the DPoP configuration from the specified tenant context.
	 *
	 * <p>If not available yet in the context it will be instantiated
	 * from the properties and cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The DPoP configuration.
	 *
	 * @throws ConfigurationException On an invalid DPoP configuration.
	 */
	public static DPoPConfiguration from(final TenantContext tenantCtx) {

		// A cached instance is returned as it is; the tenant properties are read only on the first
		// call.
		DPoPConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// If two threads both miss the cache, each builds a configuration and the last one stored
		// wins; the instances are immutable and built from the same properties.
		config = new DPoPConfiguration(tenantCtx.getTenantProperties());

		config.cacheInto(tenantCtx);

		return config;
	}
}
