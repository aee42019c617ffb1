package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.ws.rs.core.NewCookie;

import java.util.List;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web session bootstrap settings, parsed from properties under op.webSessionBootstrap. and cached
 * per tenant.
 */
@Immutable
public final class WebSessionBootstrapConfiguration implements LoggableConfiguration {


	/**
	 * Bootstrap cookie settings under op.webSessionBootstrap.cookie.; only the name is required.
	 */
	public static final class Cookie implements LoggableConfiguration {


		public static final String PREFIX = WebSessionBootstrapConfiguration.PREFIX + "cookie.";

		public final String name;

		public final @Nullable String domain;

		public final String path;

		public final boolean secure;

		public final boolean httpOnly;

		public final NewCookie.SameSite sameSite;


		public Cookie(final Properties props)
			throws PropertyParseException {

			var pr = new PropertyRetriever(props, true);

			name = pr.getString(PREFIX + "name");
			domain = pr.getOptString(PREFIX + "domain", null);
			path = pr.getOptString(PREFIX + "path", "/");
			secure = pr.getOptBoolean(PREFIX + "secure", true);
			httpOnly = pr.getOptBoolean(PREFIX + "httpOnly", true);
			// SameSite defaults to Lax.
			sameSite = pr.getOptEnum(PREFIX + "sameSite", NewCookie.SameSite.class, NewCookie.SameSite.LAX);

			// SameSite=None is rejected, which leaves only Lax or Strict.
			if (NewCookie.SameSite.NONE.equals(sameSite)) {
				throw new PropertyParseException("Invalid enum property", PREFIX + "sameSite", sameSite.name());
			}
		}


		@Override
		public void log() {

			ProviderLoggers.MAIN.info("[OP0160] Web session bootstrap cookie name: {}", name);
			ProviderLoggers.MAIN.info("[OP0161] Web session bootstrap cookie domain: {}", domain);
			ProviderLoggers.MAIN.info("[OP0162] Web session bootstrap cookie path: {}", path);
			ProviderLoggers.MAIN.info("[OP0163] Web session bootstrap cookie secure: {}", secure);
			ProviderLoggers.MAIN.info("[OP0164] Web session bootstrap cookie httpOnly: {}", httpOnly);
			ProviderLoggers.MAIN.info("[OP0165] Web session bootstrap cookie sameSite: {}", sameSite);
		}
	}


	public static final String PREFIX = "op.webSessionBootstrap.";


	public final boolean enable;


	/**
	 * The web session bootstrap token scope.
	 */
	public final Scope.Value tokenScope;


	public static final Scope.Value DEFAULT_TOKEN_SCOPE = new Scope.Value("web_session_bootstrap");


	/**
	 * The web session bootstrap access token lifetime (seconds).
	 */
	public final int tokenLifetime;


	/**
	 * The default web session bootstrap access token lifetime (seconds).
	 */
	public static final int DEFAULT_TOKEN_LIFETIME = 60;


	/**
	 * The web session bootstrap cookie settings.
	 */
	public final Cookie cookie;


	/**
	 * The maximum age for valid ID tokens (seconds).
	 */
	public final long maxAgeIDToken;


	/**
	 * The default allowed maximum age for valid ID tokens (seconds).
	 * The value has been set to 1 month (30 days).
	 */
	public static final long DEFAULT_MAX_AGE_ID_TOKEN = 60 * 60 * 24 * 30;


	/**
	 * Assume an ACR value in case ID tokens lack one.
	 */
	public final boolean assumeIDTokenACR;


	/**
	 * The ACR value to assume if {@link #assumeIDTokenACR}, optional.
	 */
	public final @Nullable ACR defaultACR;


	/**
	 * Assume AMR values in case ID tokens lack any.
	 */
	public final boolean assumeIDTokenAMR;


	/**
	 * The AMR values to assume if {@link #assumeIDTokenAMR}, optional.
	 */
	public final @Nullable List<AMR> defaultAMR;


	/**
	 * The maximum lifetime (total session duration) for web sessions
	 * (minutes). A negative value means there is no limit.
	 */
	public final int maxLifetime;


	/**
	 * The default maximum lifetime for web sessions (minutes). The
	 * default value is 1 day (1440 minutes).
	 */
	public static final int DEFAULT_MAX_LIFETIME = 1440;


	/**
	 * The maximum idle time for web sessions (minutes). A negative value
	 * means there is no limit.
	 */
	public final int maxIdleTime;


	/**
	 * The default maximum idle time for web sessions (minutes). The
	 * default value is 1 hour (60 minutes).
	 */
	public static final int DEFAULT_MAX_IDLE_TIME = 60;


	public WebSessionBootstrapConfiguration(final Properties props)
		throws ConfigurationException {

		var pr = new PropertyRetriever(props, true);

		try {
			enable = pr.getOptBoolean(PREFIX + "enable", false);
			// When disabled, the nullable-declared fields are left null, so code must check enable
			// before reading them.
			if (! enable) {
				// configuration not enabled, make sure it's not used
				//noinspection ConstantConditions
				tokenScope = null;
				tokenLifetime = 0;
				//noinspection ConstantConditions
				cookie = null;
				maxAgeIDToken = 0;
				assumeIDTokenACR = false;
				defaultAMR = null;
				assumeIDTokenAMR = false;
				defaultACR = null;
				// The session limits keep their defaults even when disabled.
				maxLifetime = DEFAULT_MAX_LIFETIME;
				maxIdleTime = DEFAULT_MAX_IDLE_TIME;
				return;
			}
			tokenScope = new Scope.Value(pr.getOptString(PREFIX + "tokenScope", DEFAULT_TOKEN_SCOPE.getValue()));
			tokenLifetime = pr.getOptInt(PREFIX + "tokenLifetime", DEFAULT_TOKEN_LIFETIME);
			// Zero or negative lifetimes are rejected; for example 0 would issue tokens that
			// expire at once.
			if (tokenLifetime <= 0) {
				throw new PropertyParseException("The token lifetime must be positive", PREFIX + "tokenLifetime");
			}
			cookie = new Cookie(props);
			maxAgeIDToken = pr.getOptLong(PREFIX + "maxAgeIDToken", DEFAULT_MAX_AGE_ID_TOKEN);
			if (maxAgeIDToken <= 0) {
				throw new PropertyParseException("The maximum allowed age of ID tokens must be positive", PREFIX + "maxAgeIDToken");
			}
			assumeIDTokenACR = pr.getOptBoolean(PREFIX + "assumeIDTokenACR", false);
			String acrValue = pr.getOptString(PREFIX + "defaultACR", null);
			defaultACR = acrValue == null ? null : new ACR(acrValue);
			assumeIDTokenAMR = pr.getOptBoolean(PREFIX + "assumeIDTokenAMR", false);
			// A missing defaultAMR property is passed to AMR.parseList as null.
			defaultAMR = AMR.parseList(pr.getOptStringList(PREFIX + "defaultAMR", null));
			maxLifetime = pr.getOptInt(PREFIX + "maxLifetime", DEFAULT_MAX_LIFETIME);
			// Zero is rejected because a negative value already means no limit, so 0 would
			// otherwise be ambiguous.
			if (maxLifetime == 0L) {
				throw new PropertyParseException("The maximum lifetime must not be zero", PREFIX + "maxLifetime");
			}
			maxIdleTime = pr.getOptInt(PREFIX + "maxIdleTime", DEFAULT_MAX_IDLE_TIME);
			if (maxIdleTime == 0L) {
				throw new PropertyParseException("The maximum idle time must not be zero", PREFIX + "maxIdleTime");
			}
		} catch (PropertyParseException e) {
			// The message names the offending key, for example "The token lifetime must be
			// positive: Property: op.webSessionBootstrap.tokenLifetime".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP0150] Web session bootstrap endpoint enabled: {}", enable);

		if (! enable) {
			return;
		}

		ProviderLoggers.MAIN.info("[OP0152] Web session bootstrap token scope: {}", tokenScope);
		ProviderLoggers.MAIN.info("[OP0153] Web session bootstrap token lifetime: {} seconds", tokenLifetime);
		// Only reached when enabled, where cookie is non-null.
		cookie.log();
		ProviderLoggers.MAIN.info("[OP0151] Web session bootstrap allowed max age ID token: {} seconds", maxAgeIDToken);
		ProviderLoggers.MAIN.info("[OP0154] Web session bootstrap assumes ID token ACR: {}", assumeIDTokenACR);
		ProviderLoggers.MAIN.info("[OP0156] Web session bootstrap default ACR: {}", defaultACR);
		ProviderLoggers.MAIN.info("[OP0155] Web session bootstrap assumes ID token AMR: {}", assumeIDTokenAMR);
		ProviderLoggers.MAIN.info("[OP0157] Web session bootstrap default AMR: {}", defaultAMR);

		// Values of zero never reach here, so any non-positive value is a negative one, meaning no
		// limit.
		if (maxLifetime > 0L) {
			ProviderLoggers.MAIN.info("[OP0158] Web session bootstrap maximum lifetime: {} minutes", maxLifetime);
		} else {
			ProviderLoggers.MAIN.info("[OP0158] Web session bootstrap maximum lifetime: indefinite");
		}

		if (maxIdleTime > 0L) {
			ProviderLoggers.MAIN.info("[OP0159] Web session bootstrap maximum idle time: {} minutes", maxIdleTime);
		} else {
			ProviderLoggers.MAIN.info("[OP0159] Web session bootstrap maximum idle time: indefinite");
		}
	}


	/**
	 * Stores this configuration in the given tenant context.
	 *
	 * @param tenantCtx The tenant context. Not {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		// The class name is the attribute key, matching getCachedFrom.
		tenantCtx.setAttribute(WebSessionBootstrapConfiguration.class.getName(), this);
	}


	/**
	 * Gets the web session bootstrap configuration from the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The configuration, {@code null} if not cached in the
	 * tenant context.
	 */
	public static @Nullable WebSessionBootstrapConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(WebSessionBootstrapConfiguration.class.getName(), WebSessionBootstrapConfiguration.class);
	}


	/**
	 * Gets the cached web session bootstrap configuration, or parses it
	 * from the tenant properties.
	 *
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The configuration.
	 */
	public static WebSessionBootstrapConfiguration from(final TenantContext tenantCtx) {

		WebSessionBootstrapConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Concurrent first calls may each parse and cache; the last one written wins, and the
		// results are equal for the same properties.
		config = new WebSessionBootstrapConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
