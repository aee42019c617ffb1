package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Pushed Authorisation Request (PAR) configuration.
 *
 * <ul>
 *     <li>{@code op.par.lifetime} - The lifetime of the issued
 *         {@code request_uri}, in seconds. Defaults to
 *         {@link #DEFAULT_LIFETIME}.
 *     <li>{@code op.par.require} - If {@code true} PAR is required for
 *         all clients. Defaults to {@code false}.
 * </ul>
 */
@Immutable
public final class PARConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The PAR configuration property key prefix.
	 */
	public static final String PREFIX = "op.par.";
	
	
	/**
	 * The default lifetime of the issued PAR URIs, in seconds.
	 */
	public static final int DEFAULT_LIFETIME = 60;
	
	
	/**
	 * The lifetime of the issued PAR URIs ({@code request_uri}), in
	 * seconds.
	 */
	public final int lifetime;
	
	
	/**
	 * {@code true} if PAR is required for all clients.
	 */
	public final boolean require;
	
	
	/**
	 * Creates a new PAR configuration from the specified properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid property.
	 */
	public PARConfiguration(final Properties props)
		throws ConfigurationException {
		
		PropertyRetriever pr = new PropertyRetriever(props, true);
		
		try {
			// An absent key gives DEFAULT_LIFETIME (60 s). A non-integer value raises a
			// PropertyParseException, which is converted below.
			lifetime = pr.getOptInt(PREFIX + "lifetime", DEFAULT_LIFETIME);
			
			// Zero and negative values are rejected, so a constructed configuration always has a
			// lifetime of at least 1 s.
			if (lifetime <= 0) {
				throw new PropertyParseException("The PAR lifetime must be greater than 0", PREFIX + "lifetime");
			}
			
			require = pr.getOptBoolean(PREFIX + "require", false);
			
		} catch (PropertyParseException e) {
			// The message names the key, for example "The PAR lifetime must be greater than 0:
			// Property: op.par.lifetime".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		ProviderLoggers.MAIN.info("[OP6610] PAR lifetime: {}s", lifetime);
		ProviderLoggers.MAIN.info("[OP6611] PAR required: {}", require);
	}
	
	
	/**
	 * Returns the PAR configuration of the specified tenant.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The PAR configuration.
	 */
	public static PARConfiguration from(final TenantContext tenantCtx) {
		
		// The PAR settings are part of the tenant's main configuration; no separate lookup is
		// made.
		return Configuration.from(tenantCtx).par;
	}
}
