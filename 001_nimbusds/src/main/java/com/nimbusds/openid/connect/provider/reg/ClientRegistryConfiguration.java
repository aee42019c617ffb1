package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.ResourceRetrieverConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client registry configuration parameters.
 */
public final class ClientRegistryConfiguration implements LoggableConfiguration {
	
	
	/**
	 * If {@code true} the OpenID Connect Client Registration Endpoint
	 * will accept POST requests without a Bearer token (open
	 * registration).
	 */
	public final boolean allowOpenRegistration;
	
	
	/**
	 * If {@code true} the OpenID Connect Client Registration Endpoint
	 * will reject client metadata with HTTP URI redirection URIs. This
	 * is recommended to only be disabled for testing and development
	 * purposes.
	 */
	public final boolean rejectNonTLSRedirectionURIs;
	
	
	/**
	 * If {@code true} the OpenID Connect Client Registration Endpoint
	 * will accept client metadata with 'localhost' redirection URIs.
	 * This is recommended to only be enabled for testing and development
	 * purposes.
	 */
	public final boolean allowLocalhostRedirectionURIsForTest;
	
	
	/**
	 * If {@code true} the OpenID Connect Client Registration Endpoint
	 * will accept client metadata with non-TLS front and back-channel
	 * logout URIs. This is recommended to only be enabled for testing
	 * and development purposes.
	 */
	public final boolean allowNonTLSLogoutURIsForTest;
	
	
	/**
	 * If {@code true} the provider in-house generated random URNs can
	 * be used as the subject type sector ID. Default value is
	 * {@code false}.
	 */
	public final boolean enableProviderManagedSectorIDs;
	
	
	/**
	 * The OpenID Connect Client Registration Access Token length in
	 * bytes.
	 */
	public final int accessTokenByteLength;
	
	
	/**
	 * The minimum OpenID Connect Client Registration Access Token
	 * length in bytes.
	 */
	public static final int MIN_ACCESS_TOKEN_BYTE_LENGTH = 32;
	
	
	/**
	 * If {@code true} the registration access token (RAT) issued with
	 * POST / client creation is refreshed on PUT / client update.
	 */
	public final boolean refreshAccessTokenOnUpdate;
	
	
	/**
	 * The OpenID Connect Client ID byte length.
	 */
	public final int clientIDByteLength;
	
	
	/**
	 * The minimum allowed OpenID Connect Client ID byte length.
	 */
	public static final int MIN_CLIENT_ID_BYTE_LENGTH = 8;
	
	
	/**
	 * The maximum allowed OpenID Connect Client ID byte length.
	 */
	public static final int MAX_CLIENT_ID_BYTE_LENGTH = 48;
	
	
	/**
	 * The client secret lifetime in hours.
	 */
	public final long clientSecretLifetime;
	
	
	/**
	 * If {@code true} the client secret is always refreshed when
	 * the client registration is updated. May be disabled to
	 * allow stable client secrets. Default value is {@code true}.
	 */
	public final boolean alwaysRefreshClientSecretOnUpdate;
	
	
	/**
	 * The client request URI quota.
	 */
	public final int requestURIQuota;
	
	
	/**
	 * The default client request URI quota.
	 */
	public static final int DEFAULT_REQUEST_URI_QUOTA = 10;
	
	
	/**
	 * If {@code true} the initial access token (IAT) of POST
	 * registration requests must include the client reg endpoint as an
	 * audience, else false. Default value is {@code true}.
	 */
	public final boolean requireInitialAccessTokenAudience;
	
	
	/**
	 * SHA-256 hash of the primary and any secondary master API access
	 * tokens. If empty the API access is disabled.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * Remote resource retriever configuration.
	 */
	public final ResourceRetrieverConfiguration resourceRetriever;
	
	
	/**
	 * Creates a new client registry configuration.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a invalid configuration
	 *                                property.
	 */
	public ClientRegistryConfiguration(final Properties props)
		throws ConfigurationException {
		
		// Check for the secondary API access token hash property
		String secondaryTokenHash = props.getProperty("op.reg.secondaryAPIAccessTokenSHA256");
		// A blank secondary hash is ignored so it does not register an empty token hash.
		if (secondaryTokenHash != null && ! secondaryTokenHash.trim().isEmpty()) {
			// Transform into a property which can be picked up by the
			// prefixed token hash parser
			props.setProperty("op.reg.apiAccessTokenSHA256.xxx", secondaryTokenHash);
		}
		
		// The retriever is created after the props edit so it sees the added prefixed key.
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			allowOpenRegistration = pr.getOptBoolean("op.reg.allowOpenRegistration", false);
			
			rejectNonTLSRedirectionURIs = pr.getOptBoolean("op.reg.rejectNonTLSRedirectionURIs", true);
			
			allowLocalhostRedirectionURIsForTest = pr.getOptBoolean("op.reg.allowLocalhostRedirectionURIsForTest", false);
			
			allowNonTLSLogoutURIsForTest = pr.getOptBoolean("op.reg.allowNonTLSLogoutURIsForTest", false);
			
			enableProviderManagedSectorIDs = pr.getOptBoolean("op.reg.enableProviderManagedSectorIDs", false);
			
			accessTokenByteLength = pr.getOptInt("op.reg.accessTokenByteLength", 32);
			// A default of 32 equals the minimum; smaller values fail configuration.
			if (accessTokenByteLength < MIN_ACCESS_TOKEN_BYTE_LENGTH) {
				throw new PropertyParseException("The registration access token length must be at least " +
					MIN_ACCESS_TOKEN_BYTE_LENGTH + " bytes", "op.reg.accessTokenByteLength",
					Integer.toString(accessTokenByteLength));
			}
			
			refreshAccessTokenOnUpdate = pr.getOptBoolean("op.reg.refreshAccessTokenOnUpdate", true);
			
			// Accepted range is 8 to 48 bytes inclusive; the default 8 is the minimum.
			clientIDByteLength = pr.getOptInt("op.reg.clientIDByteLength", 8);
			if (clientIDByteLength < MIN_CLIENT_ID_BYTE_LENGTH) {
				throw new PropertyParseException("The client ID byte length must be at least " +
					MIN_CLIENT_ID_BYTE_LENGTH + " bytes", "op.reg.clientIDByteLength",
					Integer.toString(clientIDByteLength));
			}
			
			if (clientIDByteLength > MAX_CLIENT_ID_BYTE_LENGTH) {
				throw new PropertyParseException("The client ID byte length must not exceed " +
					MAX_CLIENT_ID_BYTE_LENGTH + " bytes", "op.reg.clientIDByteLength",
					Integer.toString(clientIDByteLength));
			}
			
			// The lifetime is in hours; the default is 0.
			clientSecretLifetime = pr.getOptLong("op.reg.clientSecretLifetime", 0L);
			
			alwaysRefreshClientSecretOnUpdate = pr.getOptBoolean("op.reg.alwaysRefreshClientSecretOnUpdate", true);
			
			requestURIQuota = pr.getOptInt("op.reg.requestURIQuota", DEFAULT_REQUEST_URI_QUOTA);
			
			requireInitialAccessTokenAudience = pr.getOptBoolean("op.reg.requireInitialAccessTokenAudience", true);
			
			// Collects the primary hash plus any keys under the prefix, including the secondary
			// one added above.
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(
				pr, "op.reg.apiAccessTokenSHA256", false, "op.reg.apiAccessTokenSHA256.");
			
			// Reads the raw props, including the key added for the secondary hash.
			resourceRetriever = new ResourceRetrieverConfiguration("op.reg.resourceRetriever.", props);
		
		} catch (PropertyParseException e) {
			// The property key is appended so the bad setting can be found from the message.
			throw new ConfigurationException(e.getMessage() +
				": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		Logger logger = ProviderLoggers.MAIN;
		
		logger.info("[OP5102] Client registry configuration:");
		logger.info("[OP5103] Client registration endpoint allows open registration: {}", allowOpenRegistration);
		logger.info("[OP5104] Client registration rejects non-TLS (unprotected) redirection URIs: {}", rejectNonTLSRedirectionURIs);
		// Test-only relaxations log at WARN when enabled so they stand out in production logs.
		logger.log(allowLocalhostRedirectionURIsForTest ? Level.WARN : Level.INFO,
				"[OP5114] Client registration allows localhost redirection URIs for testing and development purposes: {}",
				allowLocalhostRedirectionURIsForTest);
		logger.log(allowNonTLSLogoutURIsForTest ? Level.WARN : Level.INFO,
			"[OP5115] Client registration allows non-TLS front and back-channel logout URIs for testing and development purposes: {}",
			allowNonTLSLogoutURIsForTest);
		logger.info("[OP5101] Client registration endpoint allows provider managed sector ID URNs: {}", enableProviderManagedSectorIDs);
		logger.info("[OP5105] Client registration access token length: {} bytes", accessTokenByteLength);
		logger.info("[OP5110] Client registration access token length refreshed on update: {}", refreshAccessTokenOnUpdate);
		logger.info("[OP5106] Client ID length: {} bytes", clientIDByteLength);
		logger.info("[OP5108] Client secret lifetime: {} hours", clientSecretLifetime);
		logger.info("[OP5111] Client secret always refreshed on update: {}", alwaysRefreshClientSecretOnUpdate);
		logger.info("[OP5113] Client request URI quota: {}", requestURIQuota);
		logger.info("[OP5112] Client registration initial access token requires audience: {}", requireInitialAccessTokenAudience);
		logger.info("[OP5109] Client registration master API access token configured / API enabled: {}", ! apiAccessTokenSHA256.accessIsDisabled());
		// The primary token is counted too, so only the excess over one is reported as additional.
		if (apiAccessTokenSHA256.getNumberConfiguredTokens() > 1) {
			logger.info("[OP5109] Additional client registration master API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		}
		resourceRetriever.log();
	}
	
	
	/**
	 * Caches this configuration as custom attribute into the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		tenantCtx.setAttribute(ClientRegistryConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Retrieves a cached configuration as custom attribute from the
	 * specified tenant context.
	 *
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration, {@code null} if not previously cached
	 *         into the specified tenant context.
	 */
	public static @Nullable ClientRegistryConfiguration getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(ClientRegistryConfiguration.class.getName(),
			ClientRegistryConfiguration.class);
	}
	
	
	/**
	 * Retrieves a cached or creates a new configuration instance from
	 * the specified tenant context.
	 *
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 */
	public static ClientRegistryConfiguration from(final TenantContext tenantCtx) {
		
		// The check and the cache write are not atomic; concurrent callers may each parse, with
		// the last write kept.
		ClientRegistryConfiguration config = getCachedFrom(tenantCtx);
		
		if (config != null) {
			return config;
		}
		
		// Properties are parsed only on a cache miss; a parse failure throws and caches nothing.
		config = new ClientRegistryConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		
		return config;
	}
}
