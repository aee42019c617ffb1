package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.ResourceRetrieverConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Back-channel logout configuration.
 */
@Immutable
public final class BackChannelLogoutConfiguration implements LoggableConfiguration {
	
	
	/**
	 * {@code true} if logout tokens should be explicitly typed with the
	 * {@code logout+jwt} JWT media type ("typ") header.
	 */
	public final boolean jwtTypeExplicit;
	
	
	/**
	 * The HTTP connect timeout, in milliseconds. Zero implies no timeout.
	 */
	public final int httpConnectTimeout;


	/**
	 * The HTTP read timeout, in milliseconds. Zero implies no timeout.
	 */
	public final int httpReadTimeout;


	/**
	 * The default number of delivery HTTP retries.
	 */
	public final static int DEFAULT_DELIVERY_RETRIES = 2;


	/**
	 * The number of retries if the HTTP client call fails or throws
	 * an I/O exception. Zero implies no retries.
	 */
	public final int deliveryRetries;


	/**
	 * The default delay in milliseconds between HTTP retries.
	 */
	public final static long DEFAULT_RETRY_DELAY = 1000;


	/**
	 * The delay in milliseconds between HTTP retries. Must not be
	 * negative. The delay value is ignored if there are no retries.
	 */
	public final long retryDelay;
	
	
	/**
	 * Creates a new back-channel logout configuration.
	 *
	 * @param props The configuration properties to parse.
	 *
	 * @throws ConfigurationException On an invalid configuration property.
	 */
	public BackChannelLogoutConfiguration(final Properties props)
		throws ConfigurationException {
		
		try {
			// The second argument is passed as true when the retriever is created.
			PropertyRetriever pr = new PropertyRetriever(props, true);
			
			jwtTypeExplicit = pr.getOptBoolean("op.logout.backChannel.jwtTypeExplicit", true);
			
			// Connect and read timeouts are parsed by the shared resource retriever configuration
			// under the "op.logout.backChannel." prefix.
			ResourceRetrieverConfiguration httpConfig = new ResourceRetrieverConfiguration("op.logout.backChannel.", props);
			
			httpConnectTimeout = httpConfig.httpConnectTimeout;
			
			httpReadTimeout = httpConfig.httpReadTimeout;

			deliveryRetries = pr.getOptInt("op.logout.backChannel.deliveryRetries", DEFAULT_DELIVERY_RETRIES);

			// Zero is allowed and disables retries; negatives are rejected here because the HTTP
			// client only asserts.
			if (deliveryRetries < 0) {
				throw new PropertyParseException(
					"The delivery retries must not be negative",
					"op.logout.backChannel.deliveryRetries"
				);
			}

			// The retry delay property is read only when retries are enabled, so a bad delay value
			// is not an error when retries are 0.
			if (deliveryRetries > 0) {
				retryDelay = pr.getOptLong("op.logout.backChannel.retryDelay", DEFAULT_RETRY_DELAY);
			} else {
				retryDelay = 0; // ignored
			}

			// Only reachable with retries > 0, since the other branch sets zero.
			if (retryDelay < 0) {
				throw new PropertyParseException(
						"The retry delay must not be negative",
						"op.logout.backChannel.retryDelay"
				);
			}
			
		} catch (PropertyParseException e) {
			
			// Rewraps the parse error with the offending key so it appears in the configuration
			// error message.
			throw new ConfigurationException(e.getMessage() + ": Property: " +  e.getPropertyKey(), e);
		}
	}
	
	
	/**
	 * Creates a back-channel logout configuration based on defaults.
	 */
	public BackChannelLogoutConfiguration() {
		// These defaults match the property defaults except the timeouts, which are fixed here at
		// 1000 ms.
		jwtTypeExplicit = true;
		httpConnectTimeout = 1000; // ms
		httpReadTimeout = 1000; // ms
		deliveryRetries = DEFAULT_DELIVERY_RETRIES;
		retryDelay = DEFAULT_RETRY_DELAY;
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP2772] Back-channel logout tokens explicitly typed with JWT logout+jwt type (\"typ\") header: {}", jwtTypeExplicit);

		ProviderLoggers.MAIN.info("[OP2770] Back-channel logout HTTP connect timeout: {}ms", httpConnectTimeout);

		ProviderLoggers.MAIN.info("[OP2771] Back-channel logout HTTP read timeout: {}ms", httpReadTimeout);

		ProviderLoggers.MAIN.info("[OP2773] Back-channel logout delivery retries: {}", deliveryRetries);

		ProviderLoggers.MAIN.info("[OP2774] Back-channel logout retry delay: {}ms", retryDelay);
	}
	
	
	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
	
		// The class name is the attribute key, so each tenant holds at most one cached instance.
		tenantCtx.setAttribute(BackChannelLogoutConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Optionally gets a cached back-channel logout configuration from
	 * the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The back-channel logout configuration cached in the tenant
	 *         context, {@code null} if not found.
	 */
	public static @Nullable BackChannelLogoutConfiguration getCachedFrom(final TenantContext tenantCtx) {
	
		return tenantCtx.getAttribute(BackChannelLogoutConfiguration.class.getName(), BackChannelLogoutConfiguration.class);
	}
	
	
	/**
	 * Gets a back-channel logout configuration from the specified tenant
	 * context, or creates a new instance and caches it into the passed
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The back-channel logout configuration.
	 *
	 * @throws ConfigurationException On an invalid configuration.
	 */
	public static BackChannelLogoutConfiguration from(final TenantContext tenantCtx) {
		
		// The check-then-create is not atomic; concurrent callers may each parse and cache, and
		// the last write wins.
		BackChannelLogoutConfiguration config = getCachedFrom(tenantCtx);
		
		if (config != null) {
			return config;
		}
		
		// Parsing failures throw the unchecked ConfigurationException, which propagates to the
		// caller and leaves nothing cached.
		config = new BackChannelLogoutConfiguration(tenantCtx.getTenantProperties());
		
		config.cacheInto(tenantCtx);
		
		return config;
	}
}
