package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.verifier.JWTAudienceCheck;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.CollectionStringUtils;
import com.nimbusds.openid.connect.provider.common.JSONQuery;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.thisptr.jackson.jq.exception.JsonQueryException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token endpoint configuration.
 */
@Immutable
public final class TokenEndpointConfiguration implements LoggableConfiguration {
	

	/**
	 * The client authentication methods supported at the token endpoint.
	 */
	public final Set<ClientAuthenticationMethod> authMethods;
	
	
	/**
	 * The client authentication methods supported at the token endpoint
	 * by default.
	 */
	public static final Set<ClientAuthenticationMethod> DEFAULT_AUTH_METHODS;
	
	
	static {
		// The defaults start from every supported method in the spec order, so a LinkedHashSet
		// keeps that order when the list is logged or turned back into a property string.
		LinkedHashSet<ClientAuthenticationMethod> methods = new LinkedHashSet<>(ProviderSpec.TOKEN_ENDPOINT_AUTH_METHODS);
		// The two TLS methods are left out of the defaults because they cannot be enabled together
		// (see the check in the constructor), so at most one may be opted in explicitly.
		methods.remove(ClientAuthenticationMethod.TLS_CLIENT_AUTH);
		methods.remove(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH);
		DEFAULT_AUTH_METHODS = Collections.unmodifiableSet(methods);
	}
	
	
	/**
	 * The client authentication JSON Web Signature (JWS) algorithms
	 * supported at the token endpoint (optional).
	 */
	public final @Nullable Set<JWSAlgorithm> authJWSAlgs;


	/**
	 * The client JWT assertion audience check (optional, defaults to
	 * legacy).
	 */
	public final JWTAudienceCheck authJWTAudience;
	
	
	/**
	 * The JSON query for the client JWT assertion audience check.
	 */
	public final JSONQuery authJWTAudienceQuery;


	/**
	 * Specifies if {@link ClientAuthenticationMethod#CLIENT_SECRET_JWT}
	 * and {@link ClientAuthenticationMethod#PRIVATE_KEY_JWT} should
	 * protect against replay attacks (optional, defaults to {@code true}).
	 */
	public final boolean authJWTPreventReplay;


	/**
	 * Sets the maximum number of seconds ahead for JWT authentication
	 * token {@code exp} claim (optional, negative or zero if disabled).
	 */
	public final long authJWTExpMaxAhead;



	
	/**
	 * Requires presenting a client X.509 certificate (optional, defaults
	 * to {@code false}).
	 */
	public final boolean requireClientX509Cert;


	/**
	 * The token introspection configuration.
	 */
	public final Introspection introspection;



	/**
	 * Token introspection configuration.
	 */
	public static final class Introspection implements LoggableConfiguration {


		/**
		 * The default JWT type for introspection JWTs.
		 */
		public static final JOSEObjectType DEFAULT_JWT_TYPE = new JOSEObjectType("token-introspection+jwt");


		/**
		 * Specifies if token introspection response "aud" (audience)
		 * properties should be pruned to retain only the elements
		 * associated with the requesting resource server (optional,
		 * defaults to {@code true}).
		 */
		public final boolean pruneAudience;


		/**
		 * Specifies if a token introspection response should always
		 * be encoded as a JWT (optional, defaults to {@code false}).
		 */
		public final boolean alwaysRespondWithJWT;


		/**
		 * Type 'typ' header JWT property for a token introspection
		 * response that is encoded as a JWT (optional).
		 */
		public final JOSEObjectType jwtType;


		/**
		 * Creates a new token introspection configuration by parsing
		 * the specified properties.
		 *
		 * @param props The properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException If parsing failed.
		 */
		public Introspection(final Properties props)
			throws PropertyParseException {

			// Reads the same properties as the outer configuration; only the
			// op.token.introspection.* keys are used here.
			PropertyRetriever pr = new PropertyRetriever(props);

			pruneAudience = pr.getOptBoolean("op.token.introspection.pruneAudience", true);

			alwaysRespondWithJWT = pr.getOptBoolean("op.token.introspection.alwaysRespondWithJWT", false);

			// A missing property falls back to DEFAULT_JWT_TYPE, so jwtType is never null after
			// construction.
			String jwtTypeString = pr.getOptString("op.token.introspection.jwtType", null);
			if (jwtTypeString != null) {
				jwtType = new JOSEObjectType(jwtTypeString);
			} else {
				jwtType = DEFAULT_JWT_TYPE;
			}
		}


		@Override
		public void log() {

			ProviderLoggers.MAIN.info("[OP6106] Token introspection prune audience: {}", pruneAudience);
			ProviderLoggers.MAIN.info("[OP6103] Token introspection response always JWT: {}", alwaysRespondWithJWT);
			ProviderLoggers.MAIN.info("[OP6104] Token introspection JWT 'typ' (type): {}", jwtType);
		}
	}


	/**
	 * Creates a new token endpoint configuration by parsing the
	 * specified properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException If parsing failed.
	 */
	public TokenEndpointConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// Client authentication methods
			Set<ClientAuthenticationMethod> methods = new LinkedHashSet<>();

			// Duplicate names in the property collapse in the set, and an unparseable name throws
			// from parse before any support check.
			for (String method: pr.getOptStringList("op.token.authMethods", CollectionStringUtils.toStringList(DEFAULT_AUTH_METHODS))) {

				methods.add(ClientAuthenticationMethod.parse(method));
			}

			// Rejects any parsed method that the provider spec does not list, even if the SDK can
			// parse it.
			if (! ProviderSpec.TOKEN_ENDPOINT_AUTH_METHODS.containsAll(methods)) {
				throw new PropertyParseException("Unsupported client authentication method(s)", "op.token.authMethods");
			}

			// The two mutual-TLS methods may not both be enabled; this holds whether they come
			// from the defaults or the property.
			if (methods.contains(ClientAuthenticationMethod.TLS_CLIENT_AUTH) && methods.contains(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH)) {
				throw new PropertyParseException("The tls_client_auth and self_signed_tls_client_auth methods cannot be enabled together", "op.token.authMethods");
			}

			// Wrapped so the public field cannot be modified after construction, in keeping with
			// @Immutable.
			authMethods = Collections.unmodifiableSet(methods);

			// Client authentication JWS algorithms
			if (authMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_JWT) ||
				authMethods.contains(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {

				// JWS algorithms are only parsed when a JWT client auth method is enabled;
				// otherwise the property is ignored and authJWSAlgs stays null.
				Set<JWSAlgorithm> algs = new LinkedHashSet<>();

				for (String alg: pr.getOptStringList(
						"op.token.authJWSAlgs",
						CollectionStringUtils.toStringList(ProviderSpec.TOKEN_ENDPOINT_JWS_ALGS))) {

					JWSAlgorithm jwsAlg = JWSAlgorithm.parse(alg);

					// Each algorithm must be in the spec's token endpoint list, so a single
					// unknown entry fails the whole configuration.
					if (ProviderSpec.TOKEN_ENDPOINT_JWS_ALGS.contains(jwsAlg)) {
						algs.add(jwsAlg);
					} else {
						throw new PropertyParseException("Unsupported client authentication JWS algorithm: " + jwsAlg, "op.token.authJWSAlgs");
					}
				}

				// An empty property list leaves no algorithm to verify client JWTs, so it is
				// rejected rather than silently accepted.
				if (algs.isEmpty()) {
					throw new PropertyParseException("Missing required client authentication JWS algorithm(s)", "op.token.authJWSAlgs");
				}

				authJWSAlgs = Collections.unmodifiableSet(algs);
			} else {
				authJWSAlgs = null;
			}


			// JWT authentication audience check
			authJWTAudience = pr.getOptEnum("op.token.authJWTAudience", JWTAudienceCheck.class, JWTAudienceCheck.LEGACY);

			// A missing query gives null, which is passed straight to JSONQuery; only a
			// JsonQueryException is turned into a parse error.
			String jqString = pr.getOptString("op.token.authJWTAudienceQuery", null);

			try {
				authJWTAudienceQuery = new JSONQuery(jqString);
			} catch (JsonQueryException e) {
				throw new PropertyParseException("Illegal JSON query: " + e.getMessage(), "op.token.authJWTAudienceQuery");
			}

			// JWT replay
			authJWTPreventReplay = pr.getOptBoolean("op.token.authJWTPreventReplay", true);

			// Max seconds ahead for JWT authentication token
			authJWTExpMaxAhead = pr.getOptLong("op.token.authJWTExpMaxAhead", -1L);

			// Zero or negative (default -1) disables the check, so the 10 to 600 second range only
			// applies to positive values, e.g. 5 fails and 300 passes.
			if (authJWTExpMaxAhead > 0L ) {
				if (authJWTExpMaxAhead < 10) {
					throw new PropertyParseException("The max JWT exp time must not be less than 10 seconds", "op.token.authJWTExpMaxAhead");
				}
				if (authJWTExpMaxAhead > 600) {
					throw new PropertyParseException("The max JWT exp time must not be greater than 600 seconds", "op.token.authJWTExpMaxAhead");
				}
			}

			// Client X.509 certificate mandatory?
			requireClientX509Cert = pr.getOptBoolean("op.token.requireClientX509Cert", false);

			// Token introspection config
			introspection = new Introspection(props);

		} catch (PropertyParseException e) {
			// Every property error is reported as a ConfigurationException naming the offending
			// key, e.g. "Unsupported client authentication method(s): Property:
			// op.token.authMethods".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		ProviderLoggers.MAIN.info("[OP6100] Client authentication methods: {}", StringUtils.join(authMethods, ", "));
		if (authJWSAlgs != null && ! authJWSAlgs.isEmpty()) {
			ProviderLoggers.MAIN.info("[OP6101] Client authentication JWS algorithms: {}", StringUtils.join(authJWSAlgs, ", "));
		} else {
			ProviderLoggers.MAIN.info("[OP6102] Client authentication JWS algorithms: n/a");
		}

		// The JWT audience, replay and exp settings are only logged when a JWT client auth method
		// is enabled, since they have no effect otherwise.
		if (authMethods.contains(ClientAuthenticationMethod.CLIENT_SECRET_JWT) ||
			authMethods.contains(ClientAuthenticationMethod.PRIVATE_KEY_JWT)) {
			ProviderLoggers.MAIN.info("[OP6109] JWT authentication audience check: {}", authJWTAudience);
			ProviderLoggers.MAIN.info("[OP6110] JWT authentication audience check JSON query: {}", authJWTAudienceQuery);
			ProviderLoggers.MAIN.info("[OP6107] Prevent {} and {} replay: {}", ClientAuthenticationMethod.CLIENT_SECRET_JWT, ClientAuthenticationMethod.PRIVATE_KEY_JWT, authJWTPreventReplay);
			// Shows "disabled" for zero or negative values, matching the constructor's rule that
			// only positive values enable the check.
			String v = authJWTExpMaxAhead > 0 ? authJWTExpMaxAhead + "s" : "disabled";
			ProviderLoggers.MAIN.info("[OP6108] Maximum exp time ahead for {} and {}: {}", ClientAuthenticationMethod.CLIENT_SECRET_JWT, ClientAuthenticationMethod.PRIVATE_KEY_JWT, v);
		}

		ProviderLoggers.MAIN.info("[OP6105] Token endpoint requires client X.509 certificate: {}", requireClientX509Cert);

		introspection.log();
	}


	/**
	 * Caches this configuration into the specified context.
	 *
	 * @see #getCachedFrom(TenantContext)
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is the attribute key, so there is one cached instance per tenant context
		// and a later call replaces it.
		tenantCtx.setAttribute(TokenEndpointConfiguration.class.getName(), this);
	}


	/**
	 * Returns the token endpoint configuration from the specified
	 * context.
	 *
	 * @see #cacheInto(TenantContext)
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The token endpoint configuration, {@code null} if not
	 *         found in the specified context.
	 */
	public static @Nullable TokenEndpointConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(TokenEndpointConfiguration.class.getName(), TokenEndpointConfiguration.class);
	}


	/**
	 * Returns the token endpoint configuration from the specified
	 * context, else creates a new one from the attached tenant
	 * properties.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The token endpoint configuration.
	 */
	public static TokenEndpointConfiguration from(final TenantContext tenantCtx) {

		// Check-then-create is not atomic: concurrent first calls may each build a configuration,
		// and the last one cached wins.
		TokenEndpointConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// A parse failure throws ConfigurationException here and nothing is cached, so the next
		// call tries again.
		config = new TokenEndpointConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
