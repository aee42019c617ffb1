package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout (end-session) endpoint configuration.
 */
@Immutable
public final class LogoutEndpointConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The logout (end-session) endpoint. Set to {@code null} to disable
	 * the endpoint.
	 */
	public final @Nullable URI endpoint;
	
	
	/**
	 * How long logout (end-session) requests / sessions are kept alive,
	 * in minutes, beyond the time they are first processed.
	 */
	public final long sessionLifetime;
	
	
	/**
	 * The default logout session lifetime, in minutes.
	 */
	public static final long DEFAULT_SESSION_LIFETIME = 10L;
	
	
	/**
	 * SHA-256 based Bearer access token validator for accessing the
	 * logout (end-session) API. {@code null} if the endpoint is
	 * disabled.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Creates a new logout (end-session) endpoint configuration.
	 *
	 * @param props The un-prefixed properties.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	public LogoutEndpointConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// Without op.logout.endpoint the endpoint is disabled. Every final field must still be
			// assigned before returning, here with a zero lifetime and no token validator.
			String endpointURIString = pr.getOptString("op.logout.endpoint", null);
			
			if (endpointURIString == null) {
				endpoint = null;
				sessionLifetime = 0L;
				apiAccessTokenSHA256 = null;
				return;
			}
			
			try {
				endpoint = new URI(endpointURIString);
			} catch (URISyntaxException e) {
				// Raised as PropertyParseException so the outer catch adds the property key to the
				// ConfigurationException message.
				throw new PropertyParseException("Invalid logout endpoint URI: " + e.getMessage(),"op.logout.endpoint");
			}
			
			// In minutes, 10 when not set.
			sessionLifetime = pr.getOptLong("op.logout.sessionLifetime", DEFAULT_SESSION_LIFETIME);
			
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(
				pr,
				"op.logout.apiAccessTokenSHA256",
				true,
				"op.logout.apiAccessTokenSHA256.");
		
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	@Override
	public void log() {
		
		if (endpoint == null) {
			ProviderLoggers.MAIN.info("[OP2700] Logout (end-session) endpoint: disabled");
			return;
		}
		
		// One configured token is not counted as additional; e.g. 3 configured tokens log as 2.
		// Only reached with the endpoint enabled, when the validator is set.
		ProviderLoggers.MAIN.info("[OP2704] Additional logout (end-session) API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		
		// Only absolute http URIs get the warning; relative URIs are logged at info level.
		if (endpoint.isAbsolute() && "http".equalsIgnoreCase(endpoint.getScheme())) {
			// warn about insecure endpoint
			ProviderLoggers.MAIN.warn("[OP2700] Logout (end-session) endpoint (consider using HTTPS): {}", endpoint);
		} else {
			ProviderLoggers.MAIN.info("[OP2700] Logout (end-session) endpoint: {}", endpoint);
		}
		
		ProviderLoggers.MAIN.info("[OP2701] Logout session lifetime: {} minutes", sessionLifetime);
	}
	
	
	/**
	 * Caches this logout (end-session) endpoint configuration in the
	 * specified tenant context.
	 *
	 * @param tenantCtx The target tenant context. Required.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		tenantCtx.setAttribute(LogoutEndpointConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Returns the cached logout (end-session) endpoint configuration for
	 * the specified tenant context.
	 *
	 * @param tenantCtx The target tenant context. Required.
	 *
	 * @return The cached logout (end-session) endpoint configuration, or
	 *         {@code null} if not found.
	 */
	public static @Nullable LogoutEndpointConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(LogoutEndpointConfiguration.class.getName(), LogoutEndpointConfiguration.class);
	}
	
	
	/**
	 * Returns the logout (end-session) endpoint configuration for the
	 * specified tenant context, performing caching if necessary.
	 *
	 * @param tenantCtx The target tenant context. Required.
	 *
	 * @return The logout (end-session) endpoint configuration.
	 */
	public static LogoutEndpointConfiguration from(final TenantContext tenantCtx) {
		
		// Cached under the class name. On a miss the configuration is parsed from the tenant
		// properties and stored for later calls.
		LogoutEndpointConfiguration config = getCachedFrom(tenantCtx);
		
		if (config != null) {
			return config;
		}
		
		config = new LogoutEndpointConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
