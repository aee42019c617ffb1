package com.nimbusds.openid.connect.provider.userinfo;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.CollectionStringUtils;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * UserInfo endpoint configuration.
 */
@Immutable
public final class UserInfoConfiguration implements LoggableConfiguration {


	/**
	 * The supported JWS algorithms for UserInfo responses.
	 */
	public final Set<JWSAlgorithm> jwsAlgs;


	/**
	 * The supported JWE key encryption algorithms for UserInfo
	 * responses.
	 */
	public final Set<JWEAlgorithm> jweAlgs;


	/**
	 * The supported JWE content encryption methods for UserInfo
	 * responses.
	 */
	public final Set<EncryptionMethod> jweEncs;


	/**
	 * True if access tokens are allowed in URI queries.
	 */
	public final boolean allowAccessTokenInURIQuery;

	
	/**
	 * Optional JWT {@code typ} (type) header value for UserInfo JWT
	 * responses, {@code null} if not specified.
	 */
	@Nullable
	public final JOSEObjectType jwtType;
	
	
	/**
	 * Creates a new UserInfo configuration from the specified
	 * properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a missing or invalid property.
	 */
	public UserInfoConfiguration(final Properties props)
		throws ConfigurationException {
	
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// Linked sets keep the configured order for logging and drop duplicate names.
			Set<JWSAlgorithm> jwsAlgSet = new LinkedHashSet<>();
			Set<JWEAlgorithm> jweAlgSet = new LinkedHashSet<>();
			Set<EncryptionMethod> jweEncSet = new LinkedHashSet<>();

			// An explicitly blank property disables signing. A missing property is not blank, so
			// the defaults apply. Because the JWE properties sit inside this block, disabling JWS
			// also leaves JWE disabled.
			if (! "".equals(StringUtils.trim(props.getProperty("op.userinfo.jwsAlgs")))) {

				// Supported UserInfo JWS algorithms
				for (String name: pr.getOptStringList("op.userinfo.jwsAlgs", CollectionStringUtils.toStringList(ProviderSpec.USERINFO_JWS_ALGS))) {
					// A name absent from the library's known algorithms may still parse, so the
					// check against the spec list below is what rejects it.
					jwsAlgSet.add(JWSAlgorithm.parse(name));
				}

				// For example "RS256, none" fails if the spec list lacks "none".
				if (! ProviderSpec.USERINFO_JWS_ALGS.containsAll(jwsAlgSet)) {
					throw new PropertyParseException("Unsupported UserInfo JWS algorithm(s)", "op.userinfo.jwsAlgs");
				}

				// JWE key encryption algorithms
				if (! "".equals(StringUtils.trim(props.getProperty("op.userinfo.jweAlgs")))) {
					// When this property is absent, every spec-supported JWE algorithm is enabled
					// by default.
					for (String name : pr.getOptStringList("op.userinfo.jweAlgs", CollectionStringUtils.toStringList(ProviderSpec.USERINFO_JWE_ALGS))) {
						jweAlgSet.add(JWEAlgorithm.parse(name));
					}

					if (!ProviderSpec.USERINFO_JWE_ALGS.containsAll(jweAlgSet)) {
						throw new PropertyParseException("Unsupported UserInfo JWE algorithm(s)", "op.userinfo.jweAlgs");
					}
				}

				// JWE content encryption methods
				if (!"".equals(StringUtils.trim(props.getProperty("op.userinfo.jweEncs")))) {

					for (String name : pr.getOptStringList("op.userinfo.jweEncs", CollectionStringUtils.toStringList(ProviderSpec.USERINFO_JWE_ENCS))) {
						jweEncSet.add(EncryptionMethod.parse(name));
					}

					if (!ProviderSpec.USERINFO_JWE_ENCS.containsAll(jweEncSet)) {
						throw new PropertyParseException("Unsupported UserInfo JWE method(s)", "op.userinfo.jweEncs");
					}
				}
			}
			
			
			// Algorithms and methods must be both empty or both non-empty. With defaults, blanking
			// only one of the two JWE properties fails here.
			if (! jweAlgSet.isEmpty() && jweEncSet.isEmpty()) {
				throw new PropertyParseException("Missing UserInfo JWE encryption methods for JWE algorithm(s)", "op.userinfo.jweEncs");
			}
			
			if (! jweEncSet.isEmpty() && jweAlgSet.isEmpty()) {
				throw new PropertyParseException("Missing UserInfo JWE algorithms for JWE encryption method(s)", "op.userinfo.jweAlgs");
			}
				
			// Wrapped read-only so the instance stays immutable once it is shared through the
			// tenant context.
			jwsAlgs = Collections.unmodifiableSet(jwsAlgSet);
			jweAlgs = Collections.unmodifiableSet(jweAlgSet);
			jweEncs = Collections.unmodifiableSet(jweEncSet);
			
			allowAccessTokenInURIQuery = pr.getOptBoolean("op.userinfo.allowAccessTokenInURIQuery", false);

			// The value is taken as given; a missing property leaves the JWT without a configured
			// type.
			String jwtTypeString = pr.getOptString("op.userinfo.jwtType", null);
			if (jwtTypeString != null) {
				jwtType = new JOSEObjectType(jwtTypeString);
			} else {
				jwtType = null;
			}
				
		} catch (PropertyParseException e) {
			
			// Both messages include the property key so the faulty setting can be found.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {

		// An empty set is logged as disabled rather than as an empty list.
		if (CollectionUtils.isNotEmpty(jwsAlgs)) {
			ProviderLoggers.MAIN.info("[OP7200] UserInfo endpoint JWS algorithms: {}", StringUtils.join(jwsAlgs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP7201] UserInfo endpoint JWS algorithms: disabled");
		}

		if (CollectionUtils.isNotEmpty(jweAlgs)) {
			ProviderLoggers.MAIN.info("[OP7202] UserInfo endpoint JWE algorithms: {}", StringUtils.join(jweAlgs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP7203] UserInfo endpoint JWE algorithms: disabled");
		}

		if (CollectionUtils.isNotEmpty(jweEncs)) {
			ProviderLoggers.MAIN.info("[OP7204] UserInfo endpoint JWE methods: {}", StringUtils.join(jweEncs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP7205] UserInfo endpoint JWE methods: disabled");
		}

		ProviderLoggers.MAIN.info("[OP7206] UserInfo endpoint allows access token in URI query: {}", allowAccessTokenInURIQuery);

		ProviderLoggers.MAIN.info("[OP7207] UserInfo JWT 'typ' (type): {}", jwtType);
	}


	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is the attribute key, so there is one cached configuration per tenant
		// context.
		tenantCtx.setAttribute(UserInfoConfiguration.class.getName(), this);
	}


	/**
	 * Returns a cached UserInfo configuration from the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached UserInfo configuration, {@code null} if none
	 * is cached.
	 */
	public static @Nullable UserInfoConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(UserInfoConfiguration.class.getName(), UserInfoConfiguration.class);
	}


	/**
	 * Returns the UserInfo configuration from the specified tenant
	 * context, caching it.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The UserInfo configuration.
	 */
	public static UserInfoConfiguration from(final TenantContext tenantCtx) {

		// Check then create is not atomic. Concurrent first calls may each parse the properties,
		// and the last one cached wins. The copies are equivalent, so this is harmless.
		UserInfoConfiguration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config; // already cached
		}
		// A property error propagates here, and nothing is cached in that case.
		config = new UserInfoConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
