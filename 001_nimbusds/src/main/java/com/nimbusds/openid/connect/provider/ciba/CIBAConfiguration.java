package com.nimbusds.openid.connect.provider.ciba;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ciba.BackChannelTokenDeliveryMode;
import com.nimbusds.oauth2.sdk.ciba.CIBAHintType;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.CollectionStringUtils;
import com.nimbusds.openid.connect.provider.common.JSONQuery;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client-Initiated Backchannel Authentication (CIBA) configuration. Immutable.
 */
@Immutable
public final class CIBAConfiguration implements LoggableConfiguration {


	/**
	 * The properties prefix.
	 */
	public static final String PREFIX = "op.ciba.";
	
	
	/**
	 * Enable CIBA, {@code false} by default.
	 */
	public final boolean enable;


	/**
	 * Supported token delivery modes. {@code null} if CIBA is disabled.
	 */
	public final @Nullable Set<BackChannelTokenDeliveryMode> tokenDeliveryModes;


	/**
	 * The hint types.
	 */
	public final @Nullable Set<CIBAHintType> hintTypes;


	/**
	 * The query for the hint types.
	 */
	public final JSONQuery hintTypesQuery;


	/**
	 * The JWS algorithms for a signed CIBA authentication request,
	 * empty if signed requests shall not be supported.
	 */
	public final @Nullable Set<JWSAlgorithm> requestJWSAlgs;


	/**
	 * Default regular expression pattern for verifying the CIBA binding
	 * message parameter.
	 */
	public static final Pattern DEFAULT_BINDING_MESSAGE_PATTERN = Pattern.compile("[\\w ]{4,16}");


	/**
	 * The regular expression pattern for verifying the CIBA binding
	 * message parameter. {@code null} if CIBA is disabled.
	 */
	public final @Nullable Pattern bindingMessagePattern;


	/**
	 * Supports the CIBA user_code parameter.
	 */
	public final boolean supportUserCode;


	/**
	 * The minimum allowed default request lifetime, in seconds.
	 */
	public static final int MIN_REQUEST_LIFETIME = 60;


	/**
	 * The default value of the default request lifetime, in seconds.
	 */
	public static final int DEFAULT_DEFAULT_REQUEST_LIFETIME = 600;


	/**
	 * The default request expiry, in seconds from creation time.
	 */
	public final int defaultRequestLifetime;


	/**
	 * The max allowed requested_expiry.
	 */
	public final int maxRequestLifetime;


	/**
	 * Creates a new CIBA configuration from the specified properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a missing property or invalid
	 *                                property value.
	 */
	public CIBAConfiguration(final Properties props)
		throws ConfigurationException {
	
		PropertyRetriever pr = new PropertyRetriever(props, true);
		
		try {
			enable = pr.getOptBoolean(PREFIX + "enable", false);

			// When disabled, every other property is ignored, even an invalid one, and the
			// nullable fields stay null, so callers must check enable before reading them.
			if (! enable) {
				tokenDeliveryModes = null;
				hintTypes = null;
				hintTypesQuery = null;
				requestJWSAlgs = null;
				bindingMessagePattern = null;
				supportUserCode = false;
				defaultRequestLifetime = DEFAULT_DEFAULT_REQUEST_LIFETIME;
				// With CIBA off the max lifetime equals the default, which still satisfies the max
				// >= default rule enforced below.
				maxRequestLifetime     = DEFAULT_DEFAULT_REQUEST_LIFETIME;
				return;
			}

			// Token delivery modes

			String propName = PREFIX + "tokenDeliveryModes";
			// Defaults to every mode the provider supports; each configured mode must both parse
			// and be in that supported set.
			List<String> values = pr.getOptStringList(propName, Identifier.toStringList(ProviderSpec.CIBA_TOKEN_DELIVERY_MODES));

			// A LinkedHashSet drops duplicate entries and keeps the configured order for logging
			// and metadata.
			Set<BackChannelTokenDeliveryMode> modes = new LinkedHashSet<>();

			for (String v: values) {
				BackChannelTokenDeliveryMode mode;
				try {
					mode = BackChannelTokenDeliveryMode.parse(v);
				} catch (ParseException e) {
					throw new PropertyParseException(e.getMessage(), propName);
				}
				if (! ProviderSpec.CIBA_TOKEN_DELIVERY_MODES.contains(mode)) {
					throw new PropertyParseException("Unsupported CIBA token delivery mode: " + mode, propName);
				}
				modes.add(mode);
			}

			// Only reachable if the property is set to an empty list, since the default list is
			// never empty.
			if (modes.isEmpty()) {
				throw new PropertyParseException("At least one CIBA token delivery mode must be configured", propName);
			}
			this.tokenDeliveryModes = Collections.unmodifiableSet(modes);

			// Hint types

			hintTypes = pr.getOptEnumSet(PREFIX + "hintTypes", CIBAHintType.class, Set.of(CIBAHintType.values()));

			// JSON query for hint types

			try {
				// A null query string is passed through when the property is unset; whatever
				// JSONQuery makes of it is kept as is.
				hintTypesQuery = new JSONQuery(pr.getOptString(PREFIX + "hintTypesQuery", null));
			} catch (JsonQueryException e) {
				throw new PropertyParseException("Illegal JSON query: " + e.getMessage(), PREFIX + "hintTypesQuery");
			}

			// JWS algs

			propName = PREFIX + "requestJWSAlgs";

			// Signed requests are opt-in: without the key present the set stays empty, and the
			// spec's algorithm list is used only when the key exists but has no value.
			if (props.containsKey(propName)) {
				values = pr.getOptStringList(propName, CollectionStringUtils.toStringList(ProviderSpec.CIBA_REQUEST_JWS_ALGS));
			} else {
				values = Collections.emptyList();
			}

			Set<JWSAlgorithm> algs = new LinkedHashSet<>();
			for (String v: values) {
				// Parsing any name yields an algorithm object, so an unknown or misspelt name is
				// caught only by the supported-set check below.
				JWSAlgorithm jwsAlg = JWSAlgorithm.parse(v);

				if (! ProviderSpec.CIBA_REQUEST_JWS_ALGS.contains(jwsAlg)) {
					throw new PropertyParseException("Unsupported CIBA request JWS algorithm: " + jwsAlg, propName);
				}

				algs.add(jwsAlg);
			}

			this.requestJWSAlgs = Collections.unmodifiableSet(algs);

			// Binding message pattern, Base64-encoded if set

			propName = PREFIX + "bindingMessagePattern";
			String pattern = pr.getOptString(propName, null);

			// A blank value counts as unset, so the default pattern of 4 to 16 word characters or
			// spaces applies.
			if (StringUtils.isBlank(pattern)) {
				bindingMessagePattern = DEFAULT_BINDING_MESSAGE_PATTERN;
			} else {
				try {
					// The pattern is given Base64-encoded, which keeps regex metacharacters safe
					// in a properties file. Any bad Base64 or regex syntax surfaces as one parse
					// error.
					bindingMessagePattern = Pattern.compile(new Base64(pattern).decodeToString());
				} catch (Exception e) {
					throw new PropertyParseException("Illegal CIBA request binding message pattern: " + e.getMessage(), propName);
				}
			}

			this.supportUserCode = pr.getOptBoolean(PREFIX + "supportUserCode", true);

			propName = PREFIX + "defaultRequestLifetime";
			this.defaultRequestLifetime = pr.getOptInt(propName, DEFAULT_DEFAULT_REQUEST_LIFETIME);
			// The 60 s floor is checked first, so an explicit max can never fall below 60 s
			// either.
			if (this.defaultRequestLifetime < MIN_REQUEST_LIFETIME)
				throw new PropertyParseException("The CIBA default request lifetime must not be shorter than " + MIN_REQUEST_LIFETIME + " seconds", propName);

			propName = PREFIX + "maxRequestLifetime";
			// Omitting the max makes it equal the default, for example 600 s, so requested_expiry
			// can't stretch a request beyond the default.
			this.maxRequestLifetime = pr.getOptInt(propName, defaultRequestLifetime);
			if (this.maxRequestLifetime < this.defaultRequestLifetime)
				throw new PropertyParseException("The CIBA maximum allowed requested_expiry must not be shorter than the default lifetime", propName);

		} catch (PropertyParseException e) {
			// Every property error is reported with the offending key appended, for example "...:
			// Property: op.ciba.hintTypesQuery".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {
		ProviderLoggers.MAIN.info("[OP0081] CIBA enabled: {}", enable);

		if (! enable) {
			return;
		}

		ProviderLoggers.MAIN.info("[OP6711] CIBA token delivery modes: {}", tokenDeliveryModes);
		ProviderLoggers.MAIN.info("[OP6712] CIBA hint types: {}", hintTypes);

		ProviderLoggers.MAIN.info("[OP6718] CIBA hint types query: {}", hintTypesQuery);

		ProviderLoggers.MAIN.info("[OP6713] CIBA request JWS algorithms: {}", requestJWSAlgs);

		// The pattern is non-null here, because it is set on every enabled path.
		ProviderLoggers.MAIN.info("[OP6714] CIBA binding message regular expression pattern: {}", bindingMessagePattern.pattern());

		ProviderLoggers.MAIN.info("[OP6715] CIBA supports user_code: {}", supportUserCode);
		ProviderLoggers.MAIN.info("[OP6716] CIBA default request lifetime: {}s", defaultRequestLifetime);
		ProviderLoggers.MAIN.info("[OP6717] CIBA max allowed request lifetime: {}s", maxRequestLifetime);
	}


	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		tenantCtx.setAttribute(CIBAConfiguration.class.getName(), this);
	}


	/**
	 * Retrieves the cached CIBA configuration from the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The CIBA configuration, {@code null} if not cached for
	 *         the tenant.
	 */
	public static @Nullable CIBAConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(CIBAConfiguration.class.getName(), CIBAConfiguration.class);
	}


	/**
	 * Retrieves the CIBA configuration from the specified tenant context.
	 * Loads the configuration from the configuration properties if not
	 * previously cached.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The CIBA configuration.
	 *
	 * @throws ConfigurationException On a missing property or invalid
	 *                                property value.
	 */
	public static CIBAConfiguration from(final TenantContext tenantCtx) {

		// No locking, so two threads may both build and cache an instance; both are equivalent, so
		// the last write wins with no harm done.
		CIBAConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// Cache a new instance
		config = new CIBAConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
