package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.JSONQuery;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * SSO configuration.
 */
@Immutable
public final class SSOConfiguration implements LoggableConfiguration {
    
    
    /**
     * Native client group SSO configuration.
     */
    public static class NativeClientGroup implements LoggableConfiguration {
        
        /**
         * Enable or disable native client group SSO.
         */
        public final boolean enable;
        
        
        /**
         * Number of minutes that a native client group SSO session can
         * be maintained, indefinite if non-positive.
         */
        public final int sessionMaxLifetime;
        
        
        /**
         * Number of minutes that a user authentication in a native
         * client group SSO session can be maintained before
         * re-authentication is required, indefinite if non-positive.
         */
        public final int sessionAuthLifetime;
        
        
        /**
         * Number of minutes that a native client group SSO session can
         * be idle before re-authentication is required, indefinite if
         * non-positive.
         */
        public final int sessionMaxIdleTime;
        
        
        /**
         * Creates a new native client group SSO configuration.
         *
         * @param props The properties. Must not be {@code null}.
         */
        public NativeClientGroup(final Properties props)
                throws PropertyParseException {
            
            // The first value of each option comes from the tenant properties; the defaults below
            // apply when a key is absent.
            PropertyRetriever pr = new PropertyRetriever(props);
            
            // Native client group SSO stays off unless explicitly enabled.
            enable = pr.getOptBoolean("op.sso.nativeClientGroup.enable", false);
            
            // Default max session lifetime 180 days
            sessionMaxLifetime = pr.getOptInt("op.sso.nativeClientGroup.sessionMaxLifetime", 259200);
            
            // Zero is rejected because non-positive means indefinite; to get an unlimited lifetime
            // a negative value must be set. The default 259200 minutes is 180 days.
            if (sessionMaxLifetime == 0L) {
                throw new PropertyParseException("The maximum lifetime must not be zero", "op.sso.nativeClientGroup.sessionMaxLifetime");
            }
            
            // Default max session authentication lifetime 30 days
            sessionAuthLifetime = pr.getOptInt("op.sso.nativeClientGroup.sessionAuthLifetime", 30 * 24 * 60);
            
            // As above, zero is rejected; the default 30 * 24 * 60 is 43200 minutes, 30 days.
            if (sessionAuthLifetime == 0L) {
                throw new PropertyParseException("The authentication lifetime must not be zero", "op.sso.nativeClientGroup.sessionAuthLifetime");
            }
            
            // Default max session idle time 10 days
            sessionMaxIdleTime = pr.getOptInt("op.sso.nativeClientGroup.sessionMaxIdleTime", 10 * 24 * 60);
            
            // As above, zero is rejected; the default 10 * 24 * 60 is 14400 minutes, 10 days.
            if (sessionMaxIdleTime == 0L) {
                throw new PropertyParseException("The maximum idle time must not be zero", "op.sso.nativeClientGroup.sessionMaxIdleTime");
            }
        }
        
        
        @Override
        public void log() {
            
            // Log native client group SSO
            ProviderLoggers.MAIN.info("[OP0091] Native client group SSO enabled: {}", enable);
            
            // The lifetimes are logged only when the feature is enabled.
            if (!enable) {
                return;
            }
            
            // Log max lifetime
            if (sessionMaxLifetime > 0) {
                ProviderLoggers.MAIN.info("[OP0092] Max native client group session lifetime: {} minutes", sessionMaxLifetime);
            } else {
                ProviderLoggers.MAIN.info("[OP0092] Max native client group session lifetime: indefinite");
            }
            
            // Log max authentication lifetime
            if (sessionAuthLifetime > 0) {
                ProviderLoggers.MAIN.info("[OP0093] Max native client group session authentication lifetime: {} minutes", sessionAuthLifetime);
            } else {
                ProviderLoggers.MAIN.info("[OP0093] Max native client group session authentication lifetime: indefinite");
            }
            
            // Log max idle time
            if (sessionMaxIdleTime > 0) {
                ProviderLoggers.MAIN.info("[OP0094] Max idle native client group session time: {} minutes", sessionMaxIdleTime);
            } else {
                ProviderLoggers.MAIN.info("[OP0094] Max idle native client group session time: indefinite");
            }
        }
    }
    
    
    /**
     * Optional JSON query for disabling SSO for selected clients, based
     * on their client metadata.
     */
    public final JSONQuery disableForSelectedClients;
    
    
    /**
     * Native client group SSO configuration.
     */
    public final NativeClientGroup nativeClientGroup;
    
    
    /**
     * Creates a new SSO configuration.
     *
     * @param props The properties. Must not be {@code null}.
     *
     * @throws ConfigurationException On an invalid configuration
     *                                property.
     */
    public SSOConfiguration(final Properties props) throws ConfigurationException {
        
        PropertyRetriever pr = new PropertyRetriever(props);
        
        try {
            // Selectively disabled SSO clients
            try {
                // A missing property gives a null query string, which getJSONQuery() reports as
                // null in log().
                disableForSelectedClients = new JSONQuery(pr.getOptString("op.sso.disableForSelectedClients", null));
            } catch (JsonQueryException e) {
                // Converted so that the outer catch reports the bad property key like any other
                // parse error.
                throw new PropertyParseException("Illegal JSON query: " + e.getMessage(), "op.sso.disableForSelectedClients");
            }
            
            nativeClientGroup = new NativeClientGroup(props);
        
        } catch (PropertyParseException e) {
            // All parse errors become a ConfigurationException naming the property key.
            throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
        }
    }
    
    
    @Override
    public void log() {
        
        // A null query means no clients are excluded from SSO by this setting.
        if (disableForSelectedClients.getJSONQuery() != null) {
            ProviderLoggers.MAIN.info("[OP0090] Disabled SSO for selected clients: {}", disableForSelectedClients);
            ProviderLoggers.MAIN.warn("[OP0090] op.sso.disableForSelectedClients is deprecated for removal, use WebSSOEligibilityChecker SPI");
        } else {
            ProviderLoggers.MAIN.info("[OP0090] Disabled SSO for selected clients: none");
        }
        
        nativeClientGroup.log();
    }
    
    
    /**
     * Caches this configuration object in the specified tenant context.
     *
     * @param tenantCtx The tenant context. Must not be {@code null}.
     */
    public void cacheInto(final TenantContext tenantCtx) {
        
        tenantCtx.setAttribute(SSOConfiguration.class.getName(), this);
    }
    
    
    /**
     * Gets the SSO configuration from the specified tenant context, if
     * previously cached.
     *
     * @param tenantCtx The tenant context.
     *
     * @return The SSO configuration, {@code null} if not previously
     *         cached.
     *
     * @see #cacheInto(TenantContext)
     */
    public static @Nullable SSOConfiguration getCachedFrom(final TenantContext tenantCtx) {
        
        // The class name is the attribute key, shared with cacheInto().
        return tenantCtx.getAttribute(SSOConfiguration.class.getName(), SSOConfiguration.class);
    }
    
    
    /**
     * Gets the SSO configuration from the specified tenant context,
     * caching if first use.
     *
     * @param tenantCtx The tenant context.
     *
     * @return The SSO configuration.
     */
    public static SSOConfiguration from(final TenantContext tenantCtx)  {
        
        // Built on first use per tenant, then reused; two concurrent first calls may both build
        // and cache a configuration, the last one written being kept.
        SSOConfiguration config = SSOConfiguration.getCachedFrom(tenantCtx);
        
        if (config != null) {
            return config;
        }
        
        config = new SSOConfiguration(tenantCtx.getTenantProperties());
        config.cacheInto(tenantCtx);
        return config;
    }
}
