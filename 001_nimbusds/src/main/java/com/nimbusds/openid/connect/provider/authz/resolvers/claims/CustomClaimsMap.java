package com.nimbusds.openid.connect.provider.authz.resolvers.claims;

import com.nimbusds.authzstore.codecs.AccessTokenFedClaim;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.tenants.manager.TenantContext;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provider configuration for admin-defined mapping of scope values to
 * claims.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>OpenID Connect Core 1.0, section 5.4.
 * </ul>
 */
public record CustomClaimsMap(Map<Scope.Value, Set<String>> map) {


	/**
	 * Configuration file name.
	 */
	static final String CONFIG_FILENAME = "/WEB-INF/customClaimsMap.properties";


	/**
	 * Property name prefix.
	 */
	static final String PROP_NAME_PREFIX = "op.claims.map.";


	/**
	 * Creates a new instance.
	 *
	 * @param map The map, must not be {@code null}.
	 */
	public CustomClaimsMap {
		// This check runs only when assertions are enabled, so with them off a null map gets
		// through here.
		assert map != null;
	}


	/**
	 * Logs the map to the main log.
	 */
	public void log() {
		ProviderLoggers.MAIN.info("[OP0080] Custom scope value - OpenID claims map:");
		map().forEach((scopeValue, claims) -> {
			ProviderLoggers.MAIN.info("[OP0080] {}={}", scopeValue, claims);
		});
	}


	/**
	 * Helper to strip the property name prefix if matching.
	 *
	 * @param propertyName The full property name. Must not be
	 *                     {@code null}.
	 *
	 * @return The property name without the prefix.
	 */
	static String stripPrefixIfFound(final String propertyName) {

		if (propertyName.startsWith(PROP_NAME_PREFIX))
			return propertyName.substring(PROP_NAME_PREFIX.length());
		else
			return propertyName;
	}


	/**
	 * Helper to retain only properties matching the property name prefix.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @return The filtered properties.
	 */
	static Properties filterPrefixedProperties(final Properties props) {

		var filtered = new Properties();

		for (String name: props.stringPropertyNames()) {
			if (name.startsWith(PROP_NAME_PREFIX)) {
				filtered.setProperty(stripPrefixIfFound(name), props.getProperty(name));
			}
		}

		return filtered;
	}


	/**
	 * Helper to strip property name prefix if found.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @return The replacement properties.
	 */
	static Properties stripPrefixIfFound(final Properties props) {

		var stripped = new Properties();

		for (String name: props.stringPropertyNames()) {
			if (name.startsWith(PROP_NAME_PREFIX)) {
				stripped.setProperty(stripPrefixIfFound(name), props.getProperty(name));
			} else {
				stripped.setProperty(name, props.getProperty(name));
			}
		}

		return stripped;
	}


	/**
	 * Parses a scope-values to claim set map.
	 *
	 * @param props          The properties to parse. Each property must
	 *                       specify a scope value (key) and claim names
	 *                       (values). May be {@code null} if empty
	 *                       or missing a custom mapping.
	 * @param prefixedOnly   {@code true} to process only properties
	 *                       which start with {@link #PROP_NAME_PREFIX}.
	 *
	 * @return The map.
	 */
	public static CustomClaimsMap parse(@Nullable final Properties props,
					    final boolean prefixedOnly) {

		// Null or empty properties give an empty map rather than null, so callers can always
		// iterate the map.
		if (props == null || props.isEmpty()) {
			return new CustomClaimsMap(Collections.emptyMap());
		}

		// When prefixedOnly is false, prefixed and unprefixed names are both accepted. If
		// "op.claims.map.x" and "x" are both present, one overwrites the other in an unspecified
		// order.
		var propsToProcess = prefixedOnly ? filterPrefixedProperties(props) : stripPrefixIfFound(props);

		var customClaims = new HashMap<Scope.Value, Set<String>>();

		Enumeration<?> en = propsToProcess.propertyNames();

		while (en.hasMoreElements()) {

			var scopeValue = (String) en.nextElement();
			String concatClaims = propsToProcess.getProperty(scopeValue);

			if (concatClaims != null && ! concatClaims.trim().isEmpty()) {
				var claimNames = new HashSet<String>();
				// The value is split on commas and spaces together, so "email, phone" and "email
				// phone" both yield the two names. A value that is blank after trimming is
				// skipped, so that scope gets no entry.
				for (String claim: StringUtils.split(concatClaims, ", ")) {
					claimNames.add(ensureLegal(claim.trim()));
				}
				customClaims.put(new Scope.Value(scopeValue), claimNames);
			}
		}

		return new CustomClaimsMap(customClaims);
	}


	/**
	 * Ensures the claim name has no id_token: or access_token: tag.
	 */
	private static String ensureLegal(final String claimName) {

		// Claims tagged id_token: or access_token: are rejected at parse time. This failure aborts
		// the whole map parse.
		if (IDTokenTaggedClaim.isTagged(claimName) ||
		    AccessTokenFedClaim.parse(claimName) != null) {
			throw new ProviderException("The custom OpenID claims map must not include claim names with an id_token: or access_token: tag: " + claimName);
		} else {
			return claimName;
		}
	}


	/**
	 * Parses the claims map from the specified input stream.
	 *
	 * @param is       The input stream, may be {@code null} if empty
	 *                 or missing.
	 * @param sysProps The system properties, may be {@code null}
	 *                 if empty or missing.
	 *
	 * @return The custom claims map.
	 */
	public static CustomClaimsMap parse(@Nullable final InputStream is,
					    @Nullable final Properties sysProps) {

		var props = new Properties();

		if (is == null) {
			ProviderLoggers.MAIN.info("[OP0117] Custom OpenID claims map file {} not found, ignoring", CONFIG_FILENAME);

		} else {

			// Read configuration file
			try (InputStream stream = is) {
				// Loading reads the same stream that try-with-resources closes afterwards.
				props.load(is);

			} catch (IOException e) {
				ProviderLoggers.MAIN.error("[OP0118] Couldn't load OpenID claims map file {}: {}", CONFIG_FILENAME, e.getMessage());
				// A file that exists but can't be read is a hard failure, whereas a missing file
				// is just logged and ignored.
				throw new ProviderException(e.getMessage(), e);
			}

			ProviderLoggers.MAIN.info("[OP0119] Loaded OpenID claims map file {} with {} entries", CONFIG_FILENAME, props.size());
		}

		if (! MapUtils.isEmpty(sysProps)) {
			// Only the prefixed system properties are merged, and they are added after the file
			// has loaded. A system property therefore replaces a file entry with the same scope
			// value once the prefix is stripped.
			props.putAll(filterPrefixedProperties(sysProps));
		}

		return parse(props, false);
	}


	/**
	 * Parses the claims map from the servlet context configuration.
	 *
	 * @param ctx      The servlet context. Must not be {@code null}.
	 * @param sysProps System properties, may be {@code null} if empty
	 *                 or missing.
	 *
	 * @return The custom claims map.
	 */
	public static CustomClaimsMap parse(final ServletContext ctx,
					    @Nullable final Properties sysProps) {

		return parse(ctx.getResourceAsStream(CONFIG_FILENAME), sysProps);
	}


	/**
	 * Caches this instance into the tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		tenantCtx.setAttribute(CustomClaimsMap.class.getName(), this);
	}


	/**
	 * Gets the cached instance from the tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached instance, {@code null} if not found.
	 */
	public static @Nullable CustomClaimsMap getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(CustomClaimsMap.class.getName(), CustomClaimsMap.class);
	}


	/**
	 * Gets the custom claims map for the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The custom claims map.
	 */
	public static CustomClaimsMap from(final TenantContext tenantCtx) {

		var customClaimsMap = getCachedFrom(tenantCtx);

		if (customClaimsMap != null) {
			return customClaimsMap;
		}

		// Tenant properties are read with prefixedOnly true, unlike the file path, so unprefixed
		// tenant settings are ignored.
		customClaimsMap = parse(tenantCtx.getTenantProperties(), true);

		// The first call for a tenant parses and caches the map, and later calls reuse it. Two
		// concurrent first calls may each parse and cache their own copy.
		customClaimsMap.cacheInto(tenantCtx);

		return customClaimsMap;
	}
}
