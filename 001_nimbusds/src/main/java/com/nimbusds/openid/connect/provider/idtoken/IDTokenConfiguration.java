/*
 * Parses and checks the ID token settings of a Properties object into immutable fields, and wraps
 * any property parse error in a ConfigurationException that names the offending key. The JWS, JWE
 * algorithm and JWE method lists default to the supported sets in ProviderSpec, are parsed in
 * configured order, and must be subsets of those sets. Two deprecated keys are still read, with
 * precedence rules against their replacements. Parsed instances are cached per tenant under the
 * class name, from() reuses or builds and caches one, and log() reports the resolved values.
 */
package com.nimbusds.openid.connect.provider.idtoken;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.config.MatchingStringFilter;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.CollectionStringUtils;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;
import com.nimbusds.openid.connect.provider.common.JOSEUtils;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID token configuration.
 */
@Immutable
public final class IDTokenConfiguration implements LoggableConfiguration {

	
	/**
	 * Default ID token lifetime, in seconds.
	 */
	public final int defaultLifetime;
	
	
	/**
	 * Default ID token lifetime, in seconds: 300.
	 */
	public final static int DEFAULT_DEFAULT_LIFETIME = 300;
	
	
	/**
	 * Set of suitable JWS algorithms.
	 */
	public final Set<JWSAlgorithm> jwsAlgs;
	
	
	/**
	 * Set of suitable JWE algorithms.
	 */
	public final Set<JWEAlgorithm> jweAlgs;
	
	
	/**
	 * Set of suitable JWE encryption methods.
	 */
	public final Set<EncryptionMethod> jweEncs;
	
	
	/**
	 * If {@code true} the value of the state hash claim {@code s_hash}
	 * is included in the ID tokens.
	 */
	public final boolean includeStateHash;


	/**
	 * If {@code true} the JWT ID claim {@code jti} is included in the 
	 * ID tokens.
	 */
	public final boolean includeJWTID;
	
	
	/**
	 * If {@code true} the X.509 certificate value claim (x5c) is included
	 * in the ID tokens.
	 */
	public final boolean includeX5C;


	/**
	 * Filter for OpenID Provider (OP) subject session claims to be fed
	 * into the ID token.
	 *
	 * <p>"op.idToken.includeSubjectSessionClaims"
	 *
	 * <p>Formerly "op.authz.feedSubjectSessionClaimsIntoIDToken".
	 */
	public final SubjectSessionClaimsFilter includeSubjectSessionClaims;


	/**
	 * Ignore claims sources exceptions when issuing the ID token.
	 *
	 * <p>"op.idToken.ignoreClaimsSourceErrors"
	 */
	public final boolean ignoreClaimsSourceErrors;


	/**
	 * Type (typ) JWT header value, {@code null} if none.
	 */
	public final JOSEObjectType jwtType;
	
	
	/**
	 * Creates a new ID token configuration.
	 *
	 * @param props The input properties. Should be sufficient to create 
	 *              the default ID token configuration. Must not be 
	 *              {@code null}.
	 *
	 * @throws ConfigurationException On an inconsistent or missing
	 *                                configuration.
	 */
	public IDTokenConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// Falls back to 300 seconds when the key is absent.
			defaultLifetime = pr.getOptInt("op.idToken.defaultLifetime", DEFAULT_DEFAULT_LIFETIME);

			// Rejects zero and negative lifetimes, so a value of 0 ends as a
			// ConfigurationException through the catch block below.
			if (defaultLifetime < 1)
				throw new PropertyParseException(
					"The default ID token lifetime must not be zero of negative",
					"op.idToken.defaultLifetime",
					"" + defaultLifetime);
			
			
			// A LinkedHashSet keeps the configured order and silently drops repeated names; the
			// order matters for the first-algorithm check below.
			Set<JWSAlgorithm> jwsAlgSet = new LinkedHashSet<>();
			
			// The default list is every supported ID token JWS algorithm with 'none' removed, so
			// an unset key can never put 'none' first.
			for (String name: pr.getOptStringList("op.idToken.jwsAlgs", CollectionStringUtils.toStringList(JOSEUtils.removeAlgNone(ProviderSpec.ID_TOKEN_JWS_ALGS)))) {
			
				jwsAlgSet.add(JWSAlgorithm.parse(name));
			}
			
			// One unsupported name makes the whole configuration fail rather than being skipped.
			if (! ProviderSpec.ID_TOKEN_JWS_ALGS.containsAll(jwsAlgSet))
				throw new PropertyParseException("Unsupported ID token JWS algorithm(s)", "op.idToken.jwsAlgs");
			
			// Mandatory JWS algorithms
			if (! jwsAlgSet.contains(JWSAlgorithm.RS256))
				throw new PropertyParseException("The ID token JWS algorithm list must include RS256", "op.idToken.jwsAlgs");
			
			// The set cannot be empty here because the RS256 check has passed, so taking element 0
			// is always possible; a list of "none, RS256" fails, while the same two names in the
			// order "RS256, none" are not rejected by this check.
			if (jwsAlgSet.toArray(new JWSAlgorithm[0])[0].equals(JOSEConstants.NONE_JWS_ALG))
				throw new PropertyParseException("The first ID token JWS algorithm must not be 'none'", "op.idToken.jwsAlgs");
			
			jwsAlgs = Collections.unmodifiableSet(jwsAlgSet);
			
			
			// Unlike the JWS list, no JWE algorithm is mandatory; log() reports an empty set as
			// disabled.
			Set<JWEAlgorithm> jweAlgSet = new LinkedHashSet<>();
			
			for (String name: pr.getOptStringList("op.idToken.jweAlgs", CollectionStringUtils.toStringList(ProviderSpec.ID_TOKEN_JWE_ALGS))) {
			
				jweAlgSet.add(JWEAlgorithm.parse(name));
			}
			
			if (! ProviderSpec.ID_TOKEN_JWE_ALGS.containsAll(jweAlgSet))
				throw new PropertyParseException("Unsupported ID token JWE algorithm(s)", "op.idToken.jweAlgs");
				
			jweAlgs = Collections.unmodifiableSet(jweAlgSet);
			
			
			// Same parse-then-subset pattern as the JWE algorithms, checked against the supported
			// encryption methods.
			Set<EncryptionMethod> jweEncSet = new LinkedHashSet<>();
			
			for (String name: pr.getOptStringList("op.idToken.jweEncs", CollectionStringUtils.toStringList(ProviderSpec.ID_TOKEN_JWE_ENCS))) {
			
				jweEncSet.add(EncryptionMethod.parse(name));
			}
			
			if (! ProviderSpec.ID_TOKEN_JWE_ENCS.containsAll(jweEncSet))
				throw new PropertyParseException("Unsupported ID token JWE method(s)", "op.idToken.jweEncs");
			
			jweEncs = Collections.unmodifiableSet(jweEncSet);
			
			includeStateHash = pr.getOptBoolean("op.idToken.includeStateHash", false);

			includeJWTID = pr.getOptBoolean("op.idToken.includeJWTID", false);
			
			// x5c is on by default, whereas s_hash and jti default to off.
			includeX5C = pr.getOptBoolean("op.idToken.includeX5C", true);

			// Both keys are read raw from the properties, so a blank value counts as not set and
			// does not trigger the conflict.
			if (StringUtils.isNotBlank(props.getProperty("op.idToken.includeSubjectSessionClaims")) &&
				StringUtils.isNotBlank(props.getProperty("op.authz.feedSubjectSessionClaimsIntoIDToken"))) {

				throw new PropertyParseException("Configuration property conflict: " +
					"op.idToken.includeSubjectSessionClaims" + " and " +
					"op.authz.feedSubjectSessionClaimsIntoIDToken" +
					" (deprecated) must not be both set", "op.idToken.includeSubjectSessionClaims");
			}

			// The deprecated key holds a plain boolean, which becomes an all-or-nothing filter;
			// otherwise the new key is parsed as a filter whose fallback is the filter built from
			// true.
			if (StringUtils.isNotBlank(props.getProperty("op.authz.feedSubjectSessionClaimsIntoIDToken"))) {

				includeSubjectSessionClaims = new SubjectSessionClaimsFilter(
					new MatchingStringFilter(pr.getBoolean("op.authz.feedSubjectSessionClaimsIntoIDToken")));

			} else {
				includeSubjectSessionClaims = new SubjectSessionClaimsFilter(
					new MatchingStringFilter("op.idToken.includeSubjectSessionClaims", props, new MatchingStringFilter(true)));
			}

			// The deprecated key wins when set, and there is no conflict check here, so if both
			// keys are given the new one is ignored; with neither set the default is true.
			if (StringUtils.isNotBlank(props.getProperty("op.idToken.ignoreUserInfoError"))) {
				// Deprecated property
				ignoreClaimsSourceErrors = pr.getBoolean("op.idToken.ignoreUserInfoError");
			} else {
				ignoreClaimsSourceErrors = pr.getOptBoolean("op.idToken.ignoreClaimsSourceErrors", true);
			}


			// An absent key leaves jwtType null, meaning no typ header value is configured.
			String jwtTypeString = pr.getOptString("op.idToken.jwtType", null);

			if (jwtTypeString != null) {
				jwtType = new JOSEObjectType(jwtTypeString);
			} else {
				jwtType = null;
			}
			
		} catch (PropertyParseException e) {
			// The property key is appended to the message, for example "...must include RS256:
			// Property: op.idToken.jwsAlgs", and the original exception is kept as the cause.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		// Only the JWE lists have an empty-set branch; the JWS list always holds RS256 after
		// construction.
		ProviderLoggers.MAIN.info("[OP1000] ID token default lifetime: {} seconds", defaultLifetime);
		ProviderLoggers.MAIN.info("[OP1001] ID token JWS algorithms: {}", StringUtils.join(jwsAlgs, ", "));

		if (CollectionUtils.isNotEmpty(jweAlgs))
			ProviderLoggers.MAIN.info("[OP1003] ID token JWE algorithms: {}", StringUtils.join(jweAlgs, ", "));
		else
			ProviderLoggers.MAIN.info("[OP1003] ID token JWE algorithms: disabled");

		if (CollectionUtils.isNotEmpty(jweEncs))
			ProviderLoggers.MAIN.info("[OP1004] ID token JWE methods: {}", StringUtils.join(jweEncs, ", "));
		else
			ProviderLoggers.MAIN.info("[OP1004] ID token JWE methods: disabled");

		ProviderLoggers.MAIN.info("[OP1005] ID token includes s_hash: {}", includeStateHash ? "enabled" : "disabled");

		ProviderLoggers.MAIN.info("[OP1009] ID token includes jti: {}", includeJWTID ? "enabled" : "disabled");

		ProviderLoggers.MAIN.info("[OP1010] ID token includes x5c: {}", includeX5C ? "enabled" : "disabled");

		// The filter is logged through its string form.
		ProviderLoggers.MAIN.info("[OP2015] ID token includes subject session claims: {}", includeSubjectSessionClaims);

		ProviderLoggers.MAIN.info("[OP1002] ID token issue ignores claims sources exceptions: {}", ignoreClaimsSourceErrors);

		ProviderLoggers.MAIN.info("[OP1006] ID token JWT 'typ' (type): {}", jwtType);
	}


	/**
	 * Stores this instance as a tenant attribute keyed by the fully qualified class name,
	 * replacing any earlier instance under that key.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		tenantCtx.setAttribute(IDTokenConfiguration.class.getName(), this);
	}


	/**
	 * Returns null when nothing has been cached for the tenant yet.
	 */
	public static @Nullable IDTokenConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(IDTokenConfiguration.class.getName(), IDTokenConfiguration.class);
	}


	/**
	 * On a cache miss the tenant properties are parsed, which may throw ConfigurationException; in
	 * that case nothing is stored and the next call tries again.
	 */
	public static IDTokenConfiguration from(final TenantContext tenantCtx) {

		IDTokenConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		config = new IDTokenConfiguration(tenantCtx.getTenantProperties());
		// Caching after a successful parse lets later calls for the same tenant skip parsing and
		// return this same instance.
		config.cacheInto(tenantCtx);
		return config;
	}
}
