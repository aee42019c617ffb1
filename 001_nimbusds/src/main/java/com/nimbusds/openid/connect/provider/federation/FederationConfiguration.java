package com.nimbusds.openid.connect.provider.federation;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.federation.trust.marks.TrustMarkUtils;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.ResourceRetrieverConfiguration;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.EntityIDConstraint;
import com.nimbusds.openid.connect.sdk.federation.trust.constraints.TrustChainConstraints;
import com.nimbusds.openid.connect.sdk.federation.trust.marks.TrustMarkEntry;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

import static com.nimbusds.openid.connect.provider.ProviderLoggers.MAIN;

/**
 * Immutable OpenID Federation configuration for the OP.
 */
@Immutable
public final class FederationConfiguration implements LoggableConfiguration {


	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "op.federation.";


	/**
	 * Specifies if OpenID Federation is enabled.
	 */
	public final boolean enable;


	/**
	 * The client registration types supported by the OP, or
	 * {@code null} if OpenID Federation is not enabled.
	 */
	@Nullable
	public final List<ClientRegistrationType> clientRegistrationTypes;


	/**
	 * The client authentication methods for automatic client
	 * provisioning, for the authorisation and PAR endpoints. Empty map
	 * if automatic registration is not supported, {@code null} if
	 * OpenID Federation is not enabled.
	 */
	@Nullable
	public final Map<EndpointName, List<ClientAuthenticationMethod>> autoClientAuthMethods;


	/**
	 * The organisation name of the OpenID provider.
	 */
	@Nullable
	public final String organizationName;


	/**
	 * The provider's trust anchors, or {@code null} if OpenID
	 * Federation is not enabled.
	 */
	@Nullable
	public final List<EntityID> trustAnchors;


	/**
	 * The provider's authority hints, empty list if not specified,
	 * {@code null} if OpenID Federation is not enabled.
	 */
	@Nullable
	public final List<EntityID> authorityHints;


	/**
	 * The provider's trust chain constraints, or {@code null} if
	 * OpenID Federation is not enabled.
	 */
	@Nullable
	public final TrustChainConstraints constraints;


	/**
	 * The HTTP connect timeout, in milliseconds.
	 */
	public final int httpConnectTimeout;


	/**
	 * The HTTP read timeout, in milliseconds.
	 */
	public final int httpReadTimeout;


	/**
	 * Contact strings, or {@code null} if not specified.
	 */
	@Nullable
	public final List<String> contacts;


	/**
	 * The logo URI, or {@code null} if not specified.
	 */
	@Nullable
	public final URI logoURI;


	/**
	 * The policy URI, or {@code null} if not specified.
	 */
	@Nullable
	public final URI policyURI;


	/**
	 * The homepage URI, or {@code null} if not specified.
	 */
	@Nullable
	public final URI homepageURI;


	/**
	 * The trust marks, or {@code null} if none are configured.
	 */
	@Nullable
	public final List<TrustMarkEntry> trustMarks;


	/**
	 * The default entity statement lifetime, in seconds. Equal to 1
	 * week.
	 */
	public static final long DEFAULT_ENTITY_STATEMENT_LIFETIME = 604_800L;


	/**
	 * The lifetime of issued entity statements for the OP, in seconds.
	 */
	public final long entityStatementLifetime;


	/**
	 * The default auto client lifetime, in seconds. Equal to 1 hour.
	 */
	public static final long DEFAULT_AUTO_CLIENT_LIFETIME = 3600L;


	/**
	 * The minimum auto client lifetime, in seconds. Equal to 5 minutes.
	 */
	public static final long MIN_AUTO_CLIENT_LIFETIME = 300L;


	/**
	 * The lifetime for automatically provisioned OpenID Federation
	 * clients, in seconds, zero implies lifetime equal to the OpenID
	 * Federation trust chain. If the  lifetime has been configured to
	 * be shorter than the
	 * {@link #MIN_AUTO_CLIENT_LIFETIME min lifetime} an error will be
	 * thrown at configuration parsing.
	 */
	public final long autoClientLifetime;


	/**
	 * Creates a new OpenID Federation configuration.
	 *
	 * @param props The properties to parse. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	@SuppressWarnings("deprecation")
	public FederationConfiguration(final Properties props)
		throws ConfigurationException {

		var pr = new PropertyRetriever(props);

		try {
			this.enable = pr.getOptBoolean(PREFIX + "enable", false);

			if (enable) {

				// A LinkedHashSet drops duplicate registration types but keeps the configured
				// order. For example, "automatic, explicit, automatic" becomes [automatic,
				// explicit].
				Set<ClientRegistrationType> regValues = new LinkedHashSet<>();

				// Only the explicit and automatic values are accepted. An unset property yields an
				// empty list, so no registration type is enabled.
				List<String> stringList = pr.getOptEnumStringList(
					PREFIX + "clientRegistrationTypes",
					List.of(
						ClientRegistrationType.EXPLICIT.getValue(),
						ClientRegistrationType.AUTOMATIC.getValue()
					),
					Collections.emptyList());

				for (var v: stringList) {
					regValues.add(new ClientRegistrationType(v));
				}

				// This is wrapped as unmodifiable so the immutable class cannot be changed through
				// the list.
				this.clientRegistrationTypes = Collections.unmodifiableList(
					new LinkedList<>(regValues));

				if (clientRegistrationTypes.contains(ClientRegistrationType.AUTOMATIC)) {

					Map<EndpointName, List<ClientAuthenticationMethod>> methods = new HashMap<>();

					// Check AR methods
					List<ClientAuthenticationMethod> arMethods = new LinkedList<>();

					for (var methodString: pr.getOptStringList(PREFIX + "autoClientAuthMethods.ar", List.of())) {

						var authMethod = ClientAuthenticationMethod.parse(methodString);

						// Each method must be in the provider's allowed set for the authorisation
						// endpoint. The first unsupported method aborts parsing and names the
						// property key.
						if (! ProviderSpec.FEDERATION_AUTO_CLIENT_REQUEST_AUTH_METHODS.get(EndpointName.AUTHORIZATION).contains(authMethod)) {
							throw new PropertyParseException(
								"Unsupported federation auto client authentication method: " + authMethod,
								PREFIX + "autoClientAuthMethods.ar"
							);
						}

						arMethods.add(authMethod);
					}

					// An empty list is stored when the property is unset, so the emptiness check
					// below can call get() without a null check.
					methods.put(EndpointName.AUTHORIZATION, Collections.unmodifiableList(arMethods));

					// Check PAR methods
					List<ClientAuthenticationMethod> parMethods = new LinkedList<>();

					for (var methodString: pr.getOptStringList(PREFIX + "autoClientAuthMethods.par", List.of())) {

						var authMethod = ClientAuthenticationMethod.parse(methodString);

						// The PAR endpoint has its own allowed set, which is checked separately
						// from the authorisation endpoint's set.
						if (! ProviderSpec.FEDERATION_AUTO_CLIENT_REQUEST_AUTH_METHODS.get(EndpointName.PAR).contains(authMethod)) {
							throw new PropertyParseException(
								"Unsupported federation auto client authentication method: " + authMethod,
								PREFIX + "autoClientAuthMethods." + EndpointName.PAR
							);
						}

						parMethods.add(authMethod);
					}

					methods.put(EndpointName.PAR, Collections.unmodifiableList(parMethods));

					this.autoClientAuthMethods = Collections.unmodifiableMap(methods);

					// Runs after both lists are stored, so both keys are always present. Automatic
					// registration needs at least one method on either the authorisation or the
					// PAR endpoint; two empty lists fail parsing.
					if (autoClientAuthMethods.get(EndpointName.AUTHORIZATION).isEmpty() && autoClientAuthMethods.get(EndpointName.PAR).isEmpty()) {
						throw new PropertyParseException(
							"At least one federation client authentication method must be specified",
							PREFIX + "autoClientAuthMethods.*"
						);
					}

				} else {
					// An empty map means federation is enabled but automatic registration is not.
					// A null map means federation is disabled.
					this.autoClientAuthMethods = Collections.emptyMap();
				}

				this.organizationName = pr.getOptString(PREFIX + "organizationName", null);

				this.trustAnchors = parseEntityIDs(pr, PREFIX + "trustAnchors.");

				this.authorityHints = parseEntityIDs(pr, PREFIX + "authorityHints.");

				// The maximum path length defaults to 2 when not configured.
				int maxPathLength = pr.getOptInt(PREFIX + "constraints.maxPathLength", 2);
				// Permitted and excluded stay null when not configured, unlike trust anchors and
				// authority hints, which default to empty lists.
				List<EntityIDConstraint> permitted = parseEntityIDConstraints(pr, PREFIX + "constraints.permitted.");
				List<EntityIDConstraint> excluded = parseEntityIDConstraints(pr, PREFIX + "constraints.excluded.");

				// The fourth constructor argument is always null here.
				this.constraints = new TrustChainConstraints(maxPathLength, permitted, excluded, null);

				// The timeouts are read by a shared retriever configuration under the same
				// federation prefix.
				var httpConfig = new ResourceRetrieverConfiguration(PREFIX, props);
				this.httpConnectTimeout = httpConfig.httpConnectTimeout;
				this.httpReadTimeout = httpConfig.httpReadTimeout;

				this.contacts = pr.getOptStringListMulti(PREFIX + "contacts.", null);
				this.logoURI = pr.getOptURI(PREFIX + "logoURI", null);
				this.policyURI = pr.getOptURI(PREFIX + "policyURI", null);
				this.homepageURI = pr.getOptURI(PREFIX + "homepageURI", null);
				try {
					// Passes null when no trust mark properties exist. A malformed trust mark is
					// reported against the trustMarks.* key.
					this.trustMarks = TrustMarkUtils.parse(pr.getOptStringListMulti(PREFIX + "trustMarks.", null));
				} catch (ParseException e) {
					throw new PropertyParseException("Illegal trust mark JWT: " + e.getMessage(), PREFIX + "trustMarks.*");
				}
				// Defaults to 604800 seconds, which is 7 days times 86400 seconds.
				entityStatementLifetime = pr.getOptLong(PREFIX + "entityStatementLifetime", DEFAULT_ENTITY_STATEMENT_LIFETIME);
				// Defaults to 3600 seconds. The check below validates this value.
				autoClientLifetime = pr.getOptLong(PREFIX + "autoClientLifetime", DEFAULT_AUTO_CLIENT_LIFETIME);

				// Zero is allowed and means the client lives as long as the trust chain, so only
				// values from 1 to 299 are rejected here. For example, 120 fails, while 0 and 300
				// pass.
				if (autoClientLifetime > 0 && autoClientLifetime < MIN_AUTO_CLIENT_LIFETIME) {
					throw new PropertyParseException("The federation auto client lifetime must not be shorter than 300 seconds", PREFIX + "autoClientLifetime");
				}

			} else {
				// If federation is not enabled set the rest to null or default values

				this.clientRegistrationTypes = null;
				// Every field must be assigned on this branch too, because the fields are final.
				// Null marks values that only apply when federation is enabled.
				this.autoClientAuthMethods = null;
				this.organizationName = null;
				this.trustAnchors = null;
				this.authorityHints = null;
				this.constraints = null;

				// Zero timeouts are placeholders here; they are not used as real settings.
				this.httpConnectTimeout = 0;
				this.httpReadTimeout = 0;

				this.contacts = null;

				this.logoURI = null;
				this.policyURI = null;
				this.homepageURI = null;

				this.trustMarks = null;

				this.entityStatementLifetime = 0L;
				this.autoClientLifetime = 0L;
			}

		} catch (PropertyParseException e) {

			// Every property error is rethrown as a configuration error. The message includes the
			// offending property key, so the setting can be found.
			throw new ConfigurationException(e.getMessage() +": Property: " + e.getPropertyKey(), e);
		}
	}


	/**
	 * Parses a list of entity IDs.
	 *
	 * @param pr     Property retriever. Must not be {@code null}.
	 * @param prefix The property prefix. Must not be {@code null}.
	 *
	 * @return The parsed entity IDs. Empty list if none were retrieved.
	 *
	 * @throws PropertyParseException On a property parsing exception.
	 */
	private static List<EntityID> parseEntityIDs(final PropertyRetriever pr, final String prefix)
		throws PropertyParseException {

		// An absent prefix yields an empty list, so the result is never null.
		var stringList = pr.getOptStringListMulti(prefix, Collections.emptyList());
		List<EntityID> entityIDs = new LinkedList<>();

		for (String value: stringList) {
			try {
				entityIDs.add(EntityID.parse(value));
			} catch (ParseException e) {
				// The error names the wildcard key and the offending value, because the value
				// could have come from any numbered property under the prefix.
				throw new PropertyParseException("Illegal entity: " + e.getMessage(), prefix + "*", value);
			}
		}

		return Collections.unmodifiableList(entityIDs);
	}


	/**
	 * Parses a list of entity ID constraints.
	 *
	 * @param pr     Property retriever. Must not be {@code null}.
	 * @param prefix The property prefix. Must not be {@code null}.
	 *
	 * @return The parsed entity ID constraints, {@code null} if none
	 *         were retrieved.
	 *
	 * @throws PropertyParseException On a property parsing exception.
	 */
	@Nullable
	private static List<EntityIDConstraint> parseEntityIDConstraints(final PropertyRetriever pr,
									 final String prefix)
		throws PropertyParseException {

		// Null here distinguishes "not configured" from an empty list, and the caller keeps that
		// difference.
		var stringList = pr.getOptStringListMulti(prefix, null);

		if (stringList == null) {
			return null;
		}

		List<EntityIDConstraint> constraints = new LinkedList<>();

		for (String value: stringList) {
			try {
				constraints.add(EntityIDConstraint.parse(value));
			} catch (ParseException e) {
				throw new PropertyParseException("Illegal entity ID constraint: " + e.getMessage(), prefix + "*", value);
			}
		}

		return constraints;
	}


	/**
	 * Logs this configuration.
	 */
	@Override
	public void log() {

		MAIN.info("[OP0040] OpenID Federation: Enabled: {}", enable);

		if (! enable) {
			return;
		}

		MAIN.info("[OP0041] OpenID Federation: Client registration types: {}", clientRegistrationTypes);
		MAIN.info("[OP0055] OpenID Federation: Auto client authentication methods: {}", autoClientAuthMethods);
		MAIN.info("[OP0042] OpenID Federation: Organization mame: {}", organizationName);
		MAIN.info("[OP0043] OpenID Federation: Authority hints: {}", authorityHints);
		MAIN.info("[OP0044] OpenID Federation: Trust anchors: {}", trustAnchors);
		// The constraints are dereferenced without a null check. This is only reached when
		// federation is enabled, because the early return above skips it otherwise, and the
		// constructor always sets constraints in that case.
		MAIN.info("[OP0045] OpenID Federation: Constraints: Max path length: {}", constraints.getMaxPathLength());
		MAIN.info("[OP0046] OpenID Federation: Constraints: Permitted: {}", constraints.getPermittedEntityIDs());
		MAIN.info("[OP0047] OpenID Federation: Constraints: Excluded: {}", constraints.getExcludedEntityIDs());
		MAIN.info("[OP0053] OpenID Federation: HTTP connect timeout: {}ms", httpConnectTimeout);
		MAIN.info("[OP0054] OpenID Federation: HTTP read timeout: {}ms", httpReadTimeout);
		MAIN.info("[OP0048] OpenID Federation: Contacts: {}", contacts);
		MAIN.info("[OP0056] OpenID Federation: Logo URI: {}", logoURI);
		MAIN.info("[OP0049] OpenID Federation: Policy URI: {}", policyURI);
		MAIN.info("[OP0050] OpenID Federation: Homepage URI: {}", homepageURI);
		// Only the number of trust marks is logged, not their content.
		MAIN.info("[OP0051] OpenID Federation: Trust marks: {}", trustMarks != null ? trustMarks.size() : "none");
		MAIN.info("[OP0052] OpenID Federation: Issued entity statement lifetime: {}s", entityStatementLifetime);
		// A zero lifetime is logged as tied to trust chain expiration, matching the meaning of
		// zero in the constructor.
		MAIN.info("[OP0053] OpenID Federation: Auto client lifetime: {}", autoClientLifetime > 0 ? autoClientLifetime + "s" : "trust chain expiration");

	}


	/**
	 * Caches this configuration into the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be
	 *                  {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is the attribute key, so each tenant context holds at most one federation
		// configuration.
		tenantCtx.setAttribute(FederationConfiguration.class.getName(), this);
	}


	/**
	 * Returns the cached OpenID Federation configuration from the
	 * specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be
	 *                  {@code null}.
	 *
	 * @return The cached configuration, {@code null} if none was
	 *         found.
	 */
	@Nullable
	public static FederationConfiguration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(FederationConfiguration.class.getName(), FederationConfiguration.class);
	}


	/**
	 * Returns either the cached OpenID Federation configuration from
	 * the specified tenant context, or creates a new one from the
	 * configuration properties.
	 *
	 * @param tenantCtx The tenant context. Must not be
	 *                  {@code null}.
	 *
	 * @return The OpenID Federation configuration.
	 */
	public static FederationConfiguration from(final TenantContext tenantCtx) {

		// Later calls for the same tenant return the cached instance instead of parsing the
		// properties again.
		FederationConfiguration config = getCachedFrom(tenantCtx);

		if (config != null) {
			return config;
		}

		// If parsing throws, nothing is cached, so the next call parses the properties again.
		config = new FederationConfiguration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
