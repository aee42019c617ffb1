package com.nimbusds.openid.connect.provider.rar;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.rar.AuthorizationType;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration of Rich Authorization Requests (RAR) support at the OpenID
 * Provider.
 */
@Immutable
public final class RARConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The supported authorisation details types, {@code null} if
	 * unspecified.
	 */
	public final Set<AuthorizationType> supportedTypes;
	
	
	/**
	 * Creates a new configuration.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a invalid configuration property.
	 */
	public RARConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// A missing or empty list leaves supportedTypes null, so null (not an empty set) means
			// unspecified.
			List<String> stringList = pr.getOptStringList("op.rar.supportedTypes", null);
			if (CollectionUtils.isNotEmpty(stringList)) {
				// LinkedHashSet keeps the configured order for logging and drops duplicate type
				// names.
				Set<AuthorizationType> authzTypes = new LinkedHashSet<>();
				for (String s : stringList) {
					authzTypes.add(new AuthorizationType(s));
				}
				// Wrapped as unmodifiable so the public field cannot be altered after
				// construction.
				supportedTypes = Collections.unmodifiableSet(authzTypes);
			} else {
				supportedTypes = null;
			}
		} catch (PropertyParseException e) {
			// The property key is appended so the failing setting can be located from the message.
			throw new ConfigurationException(e.getMessage() +
							 ": Property: " + e.getPropertyKey(), e);
		}
	}

	@Override
	public void log() {
		Logger logger = ProviderLoggers.MAIN;
		// Logs "null" when no types are configured.
		logger.info("[OP0011] Supported authorization_details types: {}", supportedTypes);
	}
	
	/**
	 * Caches this configuration as custom attribute into the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// The class name is the attribute key, so there is one cached instance per tenant context.
		tenantCtx.setAttribute(RARConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Retrieves a cached configuration as custom attribute from the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration, {@code null} if not previously cached
	 *         into the specified tenant context.
	 */
	public static @Nullable RARConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(RARConfiguration.class.getName(), RARConfiguration.class);
	}
	
	
	/**
	 * Retrieves a cached or creates a new configuration instance from the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 */
	public static RARConfiguration from(final TenantContext tenantCtx) {
		// The check and the later cache write are not atomic; concurrent callers may each parse
		// and cache their own instance, with the last write kept.
		RARConfiguration config = getCachedFrom(tenantCtx);
		
		if (config != null) {
			return config;
		}
		
		// Tenant properties are parsed only on a cache miss; a parse failure throws and caches
		// nothing.
		config = new RARConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		
		return config;
	}
}
