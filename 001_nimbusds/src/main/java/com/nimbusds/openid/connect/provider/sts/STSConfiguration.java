package com.nimbusds.openid.connect.provider.sts;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenRequest;
import com.nimbusds.openid.connect.provider.sts.clientauth.PrivateKeyJWTRequest;
import com.nimbusds.openid.connect.provider.sts.jar.JARRequest;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Map;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Security token service (STS) configuration.
 */
@Immutable
public final class STSConfiguration implements LoggableConfiguration {
	
	
	/**
	 * General STS API access token SHA-256 validator.
	 */
	@Deprecated
	public final @Nullable SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * STS template-specific API access token SHA-256 validators.
	 */
	public final Map<Template, SHA256BasedAccessTokenValidator> apiAccessTokenSHA256Map;
	
	
	/**
	 * Allow direct login hint token issue.
	 */
	public boolean loginHintToken_allowDirectIssue;


	/**
	 * Creates a new security token service (STS) configuration from
	 * the specified properties.
	 *
	 * @param props The properties to read the configuration from.
	 *              Must not be {@code null}.
	 *
	 * @throws ConfigurationException On an invalid configuration setting.
	 */
	public STSConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);


		// Every property is read inside one try so any parse failure surfaces as a
		// ConfigurationException naming the offending key.
		try {
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(
				pr,
				"op.sts.apiAccessTokenSHA256",
				false,
				"op.sts.apiAccessTokenSHA256.");

			// Map.of rejects null keys and values, so each template validator must be non-null for
			// construction to succeed.
			apiAccessTokenSHA256Map = Map.of(
				JARRequest.TEMPLATE,
				SHA256BasedAccessTokenValidator.from(
					pr,
					"op.sts.jar.apiAccessTokenSHA256",
					false,
					"op.sts.jar.apiAccessTokenSHA256."),
				PrivateKeyJWTRequest.TEMPLATE,
				SHA256BasedAccessTokenValidator.from(
					pr,
					"op.sts.privateKeyJWT.apiAccessTokenSHA256",
					false,
					"op.sts.privateKeyJWT.apiAccessTokenSHA256."),
				LoginHintTokenRequest.TEMPLATE,
				SHA256BasedAccessTokenValidator.from(
					pr,
					"op.sts.loginHintToken.apiAccessTokenSHA256",
					false,
					"op.sts.loginHintToken.apiAccessTokenSHA256."));

			// Defaults to false, so direct issue without an API access token must be enabled
			// explicitly.
			loginHintToken_allowDirectIssue = pr.getOptBoolean("op.sts.loginHintToken.allowDirectIssue", false);

		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		// Dereferences the general validator without a null check, so this relies on the validator
		// being created even when its property is absent.
		ProviderLoggers.MAIN.info("[OP2910] General STS API access token configured / API enabled: {}", ! apiAccessTokenSHA256.accessIsDisabled());

		if (! apiAccessTokenSHA256.accessIsDisabled()) {
			// Warns only when the deprecated general token actually enables access.
			ProviderLoggers.MAIN.warn("[OP2912] The general STS API access token op.sts.apiAccessToken is deprecated, configure template-specific token(s)");
		}

		for (var en : apiAccessTokenSHA256Map.entrySet()) {
			ProviderLoggers.MAIN.info("[OP2911] STS {} API access token configured / API enabled: {}", en.getKey(), ! en.getValue().accessIsDisabled());
		}

		ProviderLoggers.MAIN.info("[OP2913] STS login_hint_token direct issue allowed (API access token not required): {} ", loginHintToken_allowDirectIssue);
	}


	/**
	 * Stores this configuration instance as an attribute in the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// Keyed by the class name, so one configuration is kept per tenant context and a later
		// call replaces it.
		tenantCtx.setAttribute(STSConfiguration.class.getName(), this);
	}


	/**
	 * Gets an existing STS configuration instance previously stored
	 * as an attribute in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The STS configuration instance, {@code null} if not
	 *         found.
	 */
	public static @Nullable STSConfiguration getCachedFrom(final TenantContext tenantCtx) {

		// Uses the same class-name key as cacheInto.
		return tenantCtx.getAttribute(STSConfiguration.class.getName(), STSConfiguration.class);
	}


	/**
	 * Gets or creates a new STS configuration instance for the
	 * specified tenant context. If an existing STS configuration
	 * was found it is returned, else a new one is created and
	 * stored in the specified context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The STS configuration.
	 */
	public static STSConfiguration from(final TenantContext tenantCtx) {

		STSConfiguration config = getCachedFrom(tenantCtx);

		// Reusing the cached instance avoids re-parsing tenant properties on every request.
		if (config != null) {
			return config;
		}

		// Two concurrent first calls may each build and cache an instance, with the last write
		// kept; both are built from the same properties.
		config = new STSConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
