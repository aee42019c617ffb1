package com.nimbusds.openid.connect.provider.federation.trust;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.federation.reg.validators.AutomaticRPMetadataValidator;
import com.nimbusds.openid.connect.provider.federation.reg.validators.RPMetadataPresentValidator;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.trust.DefaultEntityStatementRetriever;
import com.nimbusds.openid.connect.sdk.federation.trust.InvalidEntityMetadataException;
import com.nimbusds.openid.connect.sdk.federation.trust.ResolveException;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChain;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChainResolver;
import com.nimbusds.openid.connect.sdk.federation.trust.TrustChainSet;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * OpenID Federation client entity trust chain resolver.
 */
public class FederationClientTrustChainResolver {


	/**
	 * RP metadata presence validator.
	 */
	static final RPMetadataPresentValidator RP_METADATA_PRESENT_VALIDATOR = new RPMetadataPresentValidator();


	/**
	 * Automatic RP metadata validator.
	 */
	static final AutomaticRPMetadataValidator AUTO_RP_METADATA_VALIDATOR = new AutomaticRPMetadataValidator();


	/**
	 * Creates a new trust chain resolver for the specified configuration.
	 *
	 * @param fedConfig A federation configuration instance.
	 *
	 * @return The trust chain resolver.
	 */
	static TrustChainResolver createTrustChainResolver(final FederationConfiguration fedConfig) {

		// Callers must check that federation is enabled first. The assert only runs with
		// assertions on (-ea); otherwise a disabled config is accepted here.
		assert fedConfig.enable;

		// Each configured anchor is registered with a null JWK set, so no anchor keys are pinned
		// here.
		Map<EntityID, JWKSet> trustAnchors = new HashMap<>();
		for (EntityID anchor : fedConfig.trustAnchors) {
			trustAnchors.put(anchor, null);
		}

		// A new resolver and retriever are built on every call, so the recorded requests logged on
		// failure come from this resolution only.
		return new TrustChainResolver(
			trustAnchors,
			fedConfig.constraints,
			new DefaultEntityStatementRetriever(
				fedConfig.httpConnectTimeout,
				fedConfig.httpReadTimeout
			)
		);
	}


	/**
	 * Resolves the trust chain for the specified explicitly registered
	 * client and returns it.
	 *
	 * @param clientEntityStatement The client registration entity
	 *                              statement. Must be signature
	 *                              verified, contain an RP metadata
	 *                              claim and live. Not {@code null}.
	 * @param tenantCtx             The authenticated tenant context.
	 *                              Not {@code null}.
	 *
	 * @return The trusted client.
	 *
	 * @throws GeneralException If the client registration was denied,
	 *                          invalid or the resolution failed.
	 */
	public static TrustedFederationClient resolveForExplicitClient(final EntityStatement clientEntityStatement,
								       final TenantContext tenantCtx)
		throws GeneralException {

		// The configuration is per tenant, so anchors, constraints and timeouts can differ between
		// tenants.
		FederationConfiguration fedConfig = FederationConfiguration.from(tenantCtx);

		EntityID rpEID = clientEntityStatement.getEntityID();

		try {
			// Checks that RP metadata is present before it is parsed, so a statement without it is
			// rejected as invalid_request with the validator's message.
			RP_METADATA_PRESENT_VALIDATOR.validate(
				clientEntityStatement.getEntityID(),
				clientEntityStatement.getClaimsSet().getMetadata(EntityType.OPENID_RELYING_PARTY));

		} catch (InvalidEntityMetadataException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8010]{} Trust chain resolution for entity {} failed: {}",
				LogUtils.log(tenantCtx), rpEID, e.getMessage());

			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()));
		}

		// This should never be null
		OIDCClientMetadata clientMetadata = parseOIDCClientMetadata(clientEntityStatement, tenantCtx);

		// The submitted statement is the leaf, so the chain is resolved from it rather than from
		// the entity ID.
		TrustChainResolver trustChainResolver = createTrustChainResolver(fedConfig);

		TrustChainSet trustChainSet;
		try {
			trustChainSet = trustChainResolver.resolveTrustChains(clientEntityStatement);

		} catch (ResolveException e) {

			// This cast holds because createTrustChainResolver always installs a
			// DefaultEntityStatementRetriever.
			ProviderLoggers.FED_REGISTRATION.info("[OP8012]{} Trust chain resolution for entity {} failed: {}: Fetched URIs: {}",
				LogUtils.log(tenantCtx), rpEID, e.getMessage(),
				((DefaultEntityStatementRetriever) trustChainResolver.getEntityStatementRetriever()).getRecordedRequests());

			// The client only gets a generic description with 401 unauthorized_client. The cause
			// and the fetched URIs go to the log only.
			throw new GeneralException(OAuth2Error.UNAUTHORIZED_CLIENT.setDescription("Trust chain resolution failed").
				setHTTPStatusCode(401));
		}

		logResolvedTrustChains(trustChainSet, ClientRegistrationType.EXPLICIT, tenantCtx);

		// If several chains are valid, the one with the fewest statements is used.
		TrustChain trustChain = trustChainSet.getShortest();

		logSelectedTrustChain(trustChain, ClientRegistrationType.EXPLICIT, tenantCtx);

		return new TrustedFederationClient(trustChain, clientMetadata);
	}


	/**
	 * Resolves the trust chain for the specified automatically
	 * registered client and returns it.
	 *
	 * @param clientID     The client ID of the automatically registered
	 *                     client, expected to be the OpenID
	 *                     Federation entity ID.
	 * @param endpointName The name of the endpoint where the client has
	 *                     started the auth flow, expected one of:
	 *
	 *                     <ul>
	 *                     <li> {@code authorization} (authorisation
	 *                     endpoint).
	 *                     <li> {@code pushed_authorization_request}
	 *                     (pushed authorisation request endpoint).
	 *                     </ul>
	 * @param clientAuthMethod The authentication method used by the
	 *                         client. Must be one of the methods
	 *                         configured for automatic clients at the
	 *                         endpoint.
	 * @param tenantCtx    The authenticated tenant context. Not
	 *                     {@code null}.
	 *
	 * @return The trusted client.
	 *
	 * @throws GeneralException If the client registration was denied,
	 *                          invalid or the resolution failed.
	 */
	public static TrustedFederationClient resolveForSuspectedAutomaticClient(final ClientID clientID,
										 final EndpointName endpointName,
										 final ClientAuthenticationMethod clientAuthMethod,
										 final TenantContext tenantCtx)
		throws GeneralException {

		// The client ID must itself be a valid entity ID. Otherwise this is a plain
		// GeneralException with no OAuth 2.0 error code, and the ID is sanitized before it goes
		// into the message.
		EntityID entityID;
		try {
			entityID = EntityID.parse(clientID);
		} catch (ParseException e) {
			throw new GeneralException("Invalid client ID: " + LogSanitizer.sanitize(clientID));
		}

		// Only these two endpoints are expected. The autoClientAuthMethods lookups below rely on
		// there being an entry for this endpoint.
		assert EndpointName.AUTHORIZATION.equals(endpointName) || EndpointName.PAR.equals(endpointName);

		FederationConfiguration fedConfig = FederationConfiguration.from(tenantCtx);

		if (! fedConfig.enable) {
			throw new GeneralException("Federation disabled");
		}

		// The checks run from coarse to fine: federation on, automatic registration allowed,
		// endpoint enabled, method allowed. The first failing check gives the message.
		if (! fedConfig.clientRegistrationTypes.contains(ClientRegistrationType.AUTOMATIC)) {
			throw new GeneralException("Federation with automatic clients disabled");
		}

		// An empty method set for the endpoint means automatic clients are disabled there.
		if (fedConfig.autoClientAuthMethods.get(endpointName).isEmpty()) {
			throw new GeneralException("Federation with automatic clients at " + endpointName + " disabled");
		}

		if (! fedConfig.autoClientAuthMethods.get(endpointName).contains(clientAuthMethod)) {
			throw new GeneralException("Federation with automatic clients at " + endpointName + " with " + clientAuthMethod + " not supported");
		}

		TrustChainResolver trustChainResolver = createTrustChainResolver(fedConfig);

		TrustChainSet trustChainSet;
		try {
			// Here the chain is resolved from the entity ID, and the automatic RP metadata
			// validator is applied while resolving.
			trustChainSet = trustChainResolver.
				resolveTrustChains(
					entityID,
					AUTO_RP_METADATA_VALIDATOR);

		} catch (InvalidEntityMetadataException e) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8010]{} Trust chain resolution for entity {} failed: {}",
				LogUtils.log(tenantCtx), entityID, e.getMessage());

			// Unlike the explicit path, both failure kinds return validation_failed and expose the
			// underlying message.
			throw new GeneralException(OAuth2Error.VALIDATION_FAILED.setDescription(e.getMessage()));

		} catch (ResolveException e) {

			ProviderLoggers.FED_REGISTRATION.info("[OP8012]{} Trust chain resolution for entity {} failed: {}: Fetched URIs: {}",
				LogUtils.log(tenantCtx), entityID, e.getMessage(),
				((DefaultEntityStatementRetriever) trustChainResolver.getEntityStatementRetriever()).getRecordedRequests());

			throw new GeneralException(OAuth2Error.VALIDATION_FAILED.setDescription(e.getMessage()));
		}

		logResolvedTrustChains(trustChainSet, ClientRegistrationType.AUTOMATIC, tenantCtx);

		TrustChain trustChain = trustChainSet.getShortest();

		logSelectedTrustChain(trustChain, ClientRegistrationType.AUTOMATIC, tenantCtx);

		// Metadata comes from the leaf configuration of the selected chain. The explicit path
		// instead parses the submitted statement before resolution.
		OIDCClientMetadata clientMetadata = parseOIDCClientMetadata(trustChain.getLeafConfiguration(), tenantCtx);

		return new TrustedFederationClient(trustChain, clientMetadata);
	}


	/**
	 * Parses OpenID Connect client metadata from the provided entity
	 * statement.
	 *
	 * @param entityStatement The entity statement with the client
	 *                        metadata. EntityID, RP metadata claim
	 *                        must be present.
	 * @param tenantCtx       The authenticated tenant context. Not
	 *                        {@code null}.
	 *
	 */
	static OIDCClientMetadata parseOIDCClientMetadata(final EntityStatement entityStatement,
							  final TenantContext tenantCtx)
		throws GeneralException {

		try {
			return OIDCClientMetadata.parse(entityStatement.getClaimsSet().getMetadata(EntityType.OPENID_RELYING_PARTY));

		} catch (ParseException e) {
			// Parse errors are logged and returned as invalid_request carrying the parser's
			// message.
			ProviderLoggers.FED_REGISTRATION.info("[OP8011]{} Invalid RP metadata for entity {}: {}",
				LogUtils.log(tenantCtx),
				entityStatement.getEntityID(), e.getMessage());

			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage()));
		}
	}


	/**
	 * Logs the chain count, then each chain's anchor, then every statement from the leaf up.
	 * Indexes start at 1, so [2][1] is the leaf of the second chain. Full claims sets are written
	 * at info level.
	 */
	static void logResolvedTrustChains(final TrustChainSet trustChainSet,
					   final ClientRegistrationType type,
					   final TenantContext tenantCtx) {

		ProviderLoggers.FED_REGISTRATION.info("[OP8025]{} Resolved {} trust chains ({} client): ",
			LogUtils.log(tenantCtx),
			trustChainSet.size(), type);

		int numChain = 0;
		for (TrustChain chain : trustChainSet) {
			numChain++;

			ProviderLoggers.FED_REGISTRATION.info("[OP8026]{} Trust chain [{}] anchor ({} client): {}",
				LogUtils.log(tenantCtx),
				numChain, type, chain.getTrustAnchorEntityID());

			Iterator<EntityStatement> it = chain.iteratorFromLeaf();
			int chainPos = 0;
			while (it.hasNext()) {
				chainPos++;
				EntityStatement stmt = it.next();

				ProviderLoggers.FED_REGISTRATION.info("[OP8026]{} Trust chain [{}][{}] entity ({} client): {}",
					LogUtils.log(tenantCtx),
					numChain, chainPos, type, stmt.getEntityID());

				ProviderLoggers.FED_REGISTRATION.info("[OP8026]{} Trust chain [{}][{}] statement ({} client): {}",
					LogUtils.log(tenantCtx),
					numChain, chainPos, type, stmt.getClaimsSet().toJSONString());
			}
		}
	}


	/**
	 * The logged expiration is the one resolved from the whole chain.
	 */
	static void logSelectedTrustChain(final TrustChain trustChain,
					  final ClientRegistrationType type,
					  final TenantContext tenantCtx) {


		ProviderLoggers.FED_REGISTRATION.info("[OP8013]{} Selected trust chain for entity {} ({} client) with anchor {} and exp {}",
			LogUtils.log(tenantCtx),
			trustChain.getLeafConfiguration().getEntityID(),
			type,
			trustChain.getTrustAnchorEntityID(),
			trustChain.resolveExpirationTime());
	}
}
