package com.nimbusds.keystore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKMetaLogger;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jose.jwk.loader.PKCS11Configuration;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKsValidator;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import static com.nimbusds.keystore.Context.FEDERATION;
import static com.nimbusds.keystore.Context.OP;
import static com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec.RSA_KEY_BIT_SIZES;
import static com.nimbusds.openid.connect.provider.jwkset.CommonRSASpec.UNSUPPORTED_RSA_KEY_SIZE_MESSAGE;

/**
 * Immutable tenant configuration for the key store.
 *
 * <ul>
 *     <li>Supports all {@link Context contexts}.
 *     <li>Uses {@link #PREFIX key store prefix} for tenant config properties.
 * </ul>
 */
@Immutable
public final class TenantConfiguration implements LoggableConfiguration {


	/**
	 * The property prefix for key store config properties.
	 */
	public static final String PREFIX = "keyStore.";




	/**
	 * The standard prefixes of the used tenant property keys.
	 */
	public static final Set<String> PREFIXES = Set.of(
		PREFIX,     // key store config properties
		"jose.",    // fallback for static JWK sets
		"pkcs11."   // fallback for OP context PKCS#11 configuration
	);




	/**
	 * The default key size (bits) for new generated RSA JWKs. The
	 * default is 2048.
	 */
	public final int defaultRSAKeySize;


	/**
	 * Controls the {@link JWKSet generation} of the initial JWK sets.
	 */
	public final Map<Context, Boolean> generateIfEmpty;


	/**
	 * Optional {@link JWKSet JWK set} to import if absent, may be
	 * {@code null}.
	 */
	public final Map<Context, JWKSet> importIfEmpty;


	/**
	 * The expiration time for the optional JWKs to import if absent, or
	 * the maximum value if there are no import keys to set. The default
	 * value is {@link Instant#MAX}.
	 */
	public final Instant importExp;


	/**
	 * PKCS#11 configuration for keys in the JWK sets, may be disabled.
	 */
	public final Map<Context, PKCS11Configuration> pkcs11;


	/**
	 * Optional static JWK set, {@code null} to generate and / or import.
	 */
	public final Map<Context, JWKSet> staticJWKSet;


	/**
	 * The default filename for the static OP context JWK set:
	 * {@code /WEB-INF/jwkSet.json}
	 */
	public static final String STATIC_OP_JWK_SET_FILENAME = "/WEB-INF/jwkSet.json";


	/**
	 * The default file name for the static Federation context JWK set:
	 * {@code /WEB-INF/federationJWKSet.json}
	 */
	public static final String STATIC_FEDERATION_JWK_SET_FILENAME = "/WEB-INF/federationJWKSet.json";


	/**
	 * The lifetime (seconds) of the JWK set returned in responses to the
	 * JWK set API endpoint for cache purposes. To disable this
	 * functionality set this property to zero or less. The default
	 * value is 60 seconds (1 minute).
	 */
	public final int jwkSetCacheLifetime;


	/**
	 * The default lifetime of the JWK set response cache header, in
	 * seconds.
	 */
	public static final int DEFAULT_JWK_SET_CACHE_LIFETIME = 60;


	/**
	 * The maximum lifetime of the JWK set response cache header, in
	 * seconds.
	 */
	public static final int MAX_JWK_SET_CACHE_LIFETIME = 600;


	/**
	 * Access control configuration for API endpoints.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


	/**
	 * Creates a new key store tenant configuration.
	 *
	 * @param props The tenant properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public TenantConfiguration(final Properties props)
		throws ConfigurationException {

		// The second argument makes the retriever consult system properties as well; the JWK set
		// loaders instead read the merged properties built below.
		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			defaultRSAKeySize = pr.getOptInt(PREFIX + "defaultRSAKeySize", 2048);

			// System properties are copied in after the tenant properties, so a JWK set property
			// set on the JVM overrides the tenant's own value for the loaders below.
			final Properties combinedProps = new Properties();
			combinedProps.putAll(props);
			combinedProps.putAll(System.getProperties());

			Map<Context, Boolean> ctxBooleanMap = new HashMap<>();
			for (Context ctx: Context.values()) {
				// Each context defaults to true, so key generation for an empty JWK set stays on
				// unless a tenant turns it off explicitly.
				ctxBooleanMap.put(ctx, pr.getOptBoolean(PREFIX + "generateIfEmpty." + ctx, true));
			}
			generateIfEmpty = Collections.unmodifiableMap(ctxBooleanMap);

			// The size is checked only after generateIfEmpty is built, but any unsupported size
			// still fails construction before anything is returned.
			if (! RSA_KEY_BIT_SIZES.contains(defaultRSAKeySize)) {
				throw new PropertyParseException(UNSUPPORTED_RSA_KEY_SIZE_MESSAGE, PREFIX + "defaultRSAKeySize");
			}

			Map<Context, JWKSet> ctxJWKsMap = new HashMap<>();
			for (Context ctx: Context.values()) {
				try {
					// The loader yields null when the property is absent, so a context without an
					// import entry maps to null rather than being left out.
					ctxJWKsMap.put(ctx, JWKSetLoader.loadFromProperty(combinedProps, PREFIX + "importIfEmpty." + ctx));

				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), PREFIX + "importIfEmpty." + ctx);
				}
			}
			importIfEmpty = Collections.unmodifiableMap(ctxJWKsMap);

			// An AtomicBoolean is used only because a lambda cannot assign to a local; once any
			// context has a set to import, the flag stays true.
			AtomicBoolean jwksToImportPresent = new AtomicBoolean(false);
			importIfEmpty.values().forEach(jwkSet -> {
				if (! jwksToImportPresent.get()) {
					jwksToImportPresent.set(jwkSet != null);
				}
			});

			if (jwksToImportPresent.get()) {
				// getLong is mandatory here: if any import set is present and importExp is
				// missing, construction fails.
				importExp = Instant.ofEpochSecond(pr.getLong(PREFIX + "importExp"));

				// The expiration may lie at most one day ahead; for example, with now at epoch
				// 1000, any value above 87400 is rejected. Past values are accepted.
				if (importExp.isAfter(Instant.now().plus(1, ChronoUnit.DAYS))) {
					throw new PropertyParseException("The import JWKs if absent expiration must not be more than 1 day ahead", PREFIX + "importExp");
				}
			} else {
				// With nothing to import, Instant.MAX means the import never expires, so no time
				// check is needed downstream.
				importExp = Instant.MAX;
			}

			Map<Context, PKCS11Configuration> pkcs11Map = new HashMap<>();

			for (Context ctx: Context.values()) {
				// Per-context keys look like "keyStore.pkcs11.OP.*", using the enum's string form.
				pkcs11Map.put(ctx, new PKCS11Configuration(PREFIX + "pkcs11." + ctx + ".", props, true));
			}

			// Legacy OP PKCS#11 config fallback
			if (! pkcs11Map.get(OP).isPKCS11Enabled()) {
				// Only OP falls back to the unprefixed "pkcs11." properties; Federation never
				// does.
				pkcs11Map.put(OP, new PKCS11Configuration(props, true));
			}

			pkcs11 = Collections.unmodifiableMap(pkcs11Map);

			// The import map was already wrapped as unmodifiable, so a fresh map is needed here
			// instead of reusing it.
			ctxJWKsMap = new HashMap<>();
			for (Context ctx: Context.values()) {
				try {
					ctxJWKsMap.put(ctx, JWKSetLoader.loadFromProperty(combinedProps, PREFIX + "staticJWKSet." + ctx));

				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + ctx);
				}
			}

			// Legacy OP static JWK set fallback
			if (ctxJWKsMap.get(OP) == null) {
				try {
					ctxJWKsMap.put(OP, JWKSetLoader.loadFromProperty(combinedProps, "jose.jwkSet"));

				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "jose.jwkSet");
				}
			}

			// Federation context static JWK set fallback
			if (ctxJWKsMap.get(FEDERATION) == null) {
				try {
					ctxJWKsMap.put(FEDERATION, JWKSetLoader.loadFromProperty(combinedProps, "jose.federation.jwkSet"));

				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "jose.federation.jwkSet");
				}
			}

			// Default OP static JWK set fallback
			if (ctxJWKsMap.get(OP) == null) {
				try {
					// The "file:" form makes the loader read the named file; if the file is
					// absent, the result stays null and the context is not static.
					ctxJWKsMap.put(OP, JWKSetLoader.loadFromProperty(combinedProps, "file:" + STATIC_OP_JWK_SET_FILENAME));

				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "file:" + STATIC_OP_JWK_SET_FILENAME);
				}
			}

			// Default Federation static JWK set fallback
			if (ctxJWKsMap.get(FEDERATION) == null) {
				try {
					ctxJWKsMap.put(FEDERATION, JWKSetLoader.loadFromProperty(combinedProps, "file:" + STATIC_FEDERATION_JWK_SET_FILENAME));

				} catch (JOSEException e) {
					throw new PropertyParseException(e.getMessage(), "file:" + STATIC_FEDERATION_JWK_SET_FILENAME);
				}
			}

			staticJWKSet = Collections.unmodifiableMap(ctxJWKsMap);

			// Minimum-key checks are skipped when PKCS#11 is enabled for the context, since the
			// required keys may then come from the token and not from the static set.
			try {
				if (staticJWKSet.get(OP) != null) {
					if (! pkcs11.get(OP).isPKCS11Enabled()) {
						// Verify minimum required keys are included in the static JWK set for the OP context
						JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(staticJWKSet.get(OP));
					}
				}
			} catch (JOSEException e) {
				// A validation failure is reported against the prefixed property key even when the
				// set came from a legacy property or a file fallback.
				throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + OP);
			}

			try {
				if (staticJWKSet.get(FEDERATION) != null) {
					if (! pkcs11.get(FEDERATION).isPKCS11Enabled()) {
						// Verify minimum required keys are included in the static JWK set for the Federation context
						JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(staticJWKSet.get(FEDERATION));
					}
				}
			} catch (JOSEException e) {
				throw new PropertyParseException(e.getMessage(), PREFIX + "staticJWKSet." + FEDERATION);
			}

			jwkSetCacheLifetime = pr.getOptInt(PREFIX + "jwkSetCacheLifetime", DEFAULT_JWK_SET_CACHE_LIFETIME);

			// Only the upper bound is enforced; zero or negative values are allowed and mean
			// caching is disabled.
			if (jwkSetCacheLifetime > MAX_JWK_SET_CACHE_LIFETIME) {
				throw new PropertyParseException("The JWK set cache lifetime must not exceed " + MAX_JWK_SET_CACHE_LIFETIME + " seconds", PREFIX + "jwkSetCacheLifetime");
			}

			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, PREFIX + "apiAccessTokenSHA256", false, PREFIX + "apiAccessTokenSHA256.");

		} catch (PropertyParseException e) {

			// Every property error is rethrown as a ConfigurationException that names the
			// offending key, so callers only need to handle this one exception type.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		Loggers.MAIN.info("[KS0140] Key store globally enabled contexts: {}", Context.ENABLED_CONTEXTS);
		Loggers.MAIN.info("[KS0156] Key store default size for new generated RSA JWKs: {} bits", defaultRSAKeySize);
		for (Context ctx: Context.values()) {
			Loggers.MAIN.info("[KS0154] Key store mode for {} JWK set context: {}", ctx.name(), Mode.infer(ctx, this));
		}

		for (Map.Entry<Context, Boolean> en: generateIfEmpty.entrySet()) {
			// Contexts with a static set are skipped because generation does not apply to them;
			// their set is logged in the static section below.
			if (staticJWKSet.get(en.getKey()) != null)
				// No log, see below
				continue;
			Loggers.MAIN.info("[KS0150] Key store generate {} JWK set if empty: {}", en.getKey().name(), en.getValue());
		}

		boolean jwksToImportPresent = false;
		for (Map.Entry<Context, JWKSet> en: importIfEmpty.entrySet()) {
			if (en.getValue() == null)
				continue;
			// A static set takes precedence over import, so an import configured alongside one is
			// neither used nor logged.
			if (staticJWKSet.get(en.getKey()) != null) {
				// Wouldn't be imported
				continue;
			}

			Loggers.MAIN.info("[KS0151] Key store import {} JWK set if empty: ", en.getKey().name());
			jwksToImportPresent = true;
			JWKMetaLogger.log(en.getValue());
		}
		if (jwksToImportPresent) {
			Loggers.MAIN.info("[KS0155] Key store import expiration: {}", importExp);
		}

		for (Map.Entry<Context, PKCS11Configuration> en: pkcs11.entrySet()) {
			Loggers.MAIN.info("[KS0160] Key store PKCS#11 enabled for {} JWK set: {}", en.getKey().name(), en.getValue().isPKCS11Enabled());
			if (en.getValue().isPKCS11Enabled()) {
				Loggers.MAIN.info("[KS0161] Key store PKCS#11 {} configuration file: {}", en.getKey().name(), en.getValue().getPKCS11ConfigurationFile());
				Loggers.MAIN.info("[KS0162] Key store PKCS#11 {} password configured: {}", en.getKey().name(), en.getValue().hasPKCS11KeyStorePassword());
				Loggers.MAIN.info("[KS0163] Key store PKCS#11 {} key IDs to load: {}", en.getKey().name(), en.getValue().getPKCS11KeyIDs().isEmpty() ? "all" : en.getValue().getPKCS11KeyIDs());
			}
		}

		for (Map.Entry<Context, JWKSet> en: staticJWKSet.entrySet()) {
			if (en.getValue() != null) {
				Loggers.MAIN.info("[KS0157] Key store static {} JWK set:", en.getKey().name());
				JWKMetaLogger.log(en.getValue());
			}
		}

		// The threshold matches the rule that values below 1 disable caching.
		Loggers.MAIN.info("[KS0154] Key store JWK set cache lifetime: {}", jwkSetCacheLifetime < 1 ? "disabled" : jwkSetCacheLifetime + "s");
		Loggers.MAIN.info("[KS0152] Key store API access token configured / API enabled: {}", ! apiAccessTokenSHA256.accessIsDisabled());
		if (! apiAccessTokenSHA256.accessIsDisabled())
			Loggers.MAIN.info("[KS0153] Key store API additional access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
	}



	/**
	 * Saves this tenant configuration into the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is the attribute key, and getCachedFrom must read back under the same
		// key.
		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}


	/**
	 * Returns a previous cached key store tenant configuration from the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The key store tenant config, {@code null} if none was
	 *         cached.
	 */
	public static TenantConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
	}


	/**
	 * Returns the key store tenant configuration from the specified
	 * tenant context. If no previous tenant config is cached creates
	 * and caches a new one.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The key store tenant config.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx) {

		// The check and the later store are not atomic, so concurrent callers may each build a
		// configuration; the last one cached replaces the earlier ones.
		TenantConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		config = new TenantConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
