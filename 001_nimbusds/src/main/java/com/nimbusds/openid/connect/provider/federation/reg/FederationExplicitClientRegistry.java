package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.trust.FederationClientTrustChainResolver;
import com.nimbusds.openid.connect.provider.federation.trust.TrustedFederationClient;
import com.nimbusds.openid.connect.provider.reg.InternalClientRegistration;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatementClaimsSet;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityType;
import com.nimbusds.openid.connect.sdk.federation.policy.MetadataPolicy;
import com.nimbusds.openid.connect.sdk.federation.policy.language.PolicyViolationException;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.federation.registration.ExplicitClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Date;
import java.util.List;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * OpenID Connect Federation explicit client registry.
 */
@ThreadSafe
public class FederationExplicitClientRegistry extends FederationClientRegistry {
	
	
	/**
	 * Creates a new OpenID Connect Federation explicit client
	 * registry.
	 *
	 * @param clientReg   The internal client registration. Must not be
	 *                    {@code null}.
	 * @param clientIndex The federation client index. Must not be
	 *                    {@code null}.
	 */
	public FederationExplicitClientRegistry(final InternalClientRegistration clientReg,
						final FederationClientIndex clientIndex) {
		super(ClientRegistrationType.EXPLICIT, clientReg, clientIndex);
	}
	
	
	/**
	 * Registers a client based on the specified HTTP request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 *
	 * @return The HTTP response (success or failure).
	 */
	public HTTPResponse registerExplicit(final HTTPRequest httpRequest,
					     final TenantContext tenantCtx) {
		
		// Parse request params
		ExplicitClientRegistrationRequest regRequest;
		
		// A parse error keeps its own error object when it has one. Otherwise it becomes
		// invalid_request with the parse message.
		try {
			regRequest = ExplicitClientRegistrationRequest.parse(httpRequest);
			
		} catch (ParseException e) {
			
			if (e.getErrorObject() != null) {
				return e.getErrorObject().toHTTPResponse();
			} else {
				OAuth2Error error = OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage());
				return error.toHTTPResponse();
			}
		}
		
		
		
		// Try to register metadata
		EntityStatement entityStatement;
		
		try {
			// GeneralException failures are turned into an HTTP error response, so this method
			// returns a response and does not throw.
			entityStatement = registerExplicit(regRequest.getEntityStatement(), tenantCtx);
			
		} catch (GeneralException e) {
			
			if (e.getErrorObject() != null) {
				return e.getErrorObject().toHTTPResponse();
			} else  {
				OAuth2Error error = OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage());
				return error.toHTTPResponse();
			}
		}
		
		
		// Return response
		HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);
		httpResponse.setEntityContentType(EntityStatement.CONTENT_TYPE);
		// The response body is the signed registration response statement, in its compact
		// serialised form.
		httpResponse.setContent(entityStatement.getSignedStatement().serialize());
		return httpResponse;
	}
	
	
	/**
	 * Registers the specified RP entity / client registration statement
	 * as a client and returns a client registration response statement.
	 *
	 * @param clientRegistrationStatement The RP entity registration /
	 *                                    client registration statement.
	 *                                    Must not be {@code null}.
	 * @param tenantCtx                   The tenant context. Must not be
	 *                                    {@code null}.
	 *
	 * @return The client registration response statement.
	 *
	 * @throws GeneralException If the statement couldn't be
	 *                          successfully treated as an RP entity /
	 *                          client registration statement for an
	 *                          internal server error or invalid
	 *                          client metadata.
	 */
	public EntityStatement registerExplicit(final EntityStatement clientRegistrationStatement,
						final TenantContext tenantCtx)
		throws GeneralException {
		
		ProviderLoggers.FED_REGISTRATION.info(
			"[OP8018]{} Received explicit registration request from {} with authorities {}",
			LogUtils.log(tenantCtx),
			clientRegistrationStatement.getEntityID(),
			clientRegistrationStatement.getClaimsSet().getAuthorityHints());
		
		EntityID rpEID = clientRegistrationStatement.getEntityID();
		
		// Build and validate trust chain(s)
		TrustedFederationClient trustedClient = FederationClientTrustChainResolver.resolveForExplicitClient(clientRegistrationStatement, tenantCtx);
		
		// Apply (effective) metadata RP policy
		OIDCClientMetadata clientMetadata = EffectiveRPMetadataPolicy.resolve(trustedClient, tenantCtx);
		
		
		// Register metadata
		OIDCClientInformation clientInfo;
		
		try {
			// Explicit clients register under Authorization.OPEN_REG, unlike automatic ones. No
			// preferred client ID is set, so the assigned ID may differ from the entity ID.
			clientInfo = clientReg.registerClient(clientMetadata, Authorization.OPEN_REG, false, tenantCtx);
			
		} catch (InvalidRegistrationException e) {
			
			ProviderLoggers.FED_REGISTRATION.info(
				"[OP8015]{} Couldn't register entity {} as explicit client: {}",
				LogUtils.log(tenantCtx),
				rpEID,
				e.getMessage());
			
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Invalid client metadata: " + e.getMessage()));
		}
		
		// Registration success, index and log
		indexFederationClient(trustedClient.getTrustChain(), clientInfo, tenantCtx);
		
		
		// Prune return info
		clientInfo = pruneForClient(clientInfo);
		
		
		// Resolve effective metadata policy for client
		MetadataPolicy metadataPolicyToReturn;
		
		try {
			// The combined policy is resolved again here to return it in the response. Both this
			// and the earlier failure happened after registration and indexing, so failures here
			// leave the client registered.
			metadataPolicyToReturn = trustedClient.getTrustChain().resolveCombinedMetadataPolicy(EntityType.OPENID_RELYING_PARTY);
			
		} catch (PolicyViolationException e) {
			ProviderLoggers.FED_REGISTRATION.error(
				"[OP8016]{} Invalid RP policy in trust chain for entity {}: {}",
				LogUtils.log(tenantCtx),
				rpEID,
				e.getMessage(),
				e);
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
		
		
		// Build registration response statement
		EntityStatementClaimsSet regStmtClaims = new EntityStatementClaimsSet(
			tenantCtx.getIssuer(),
			new Subject(clientRegistrationStatement.getEntityID().getValue()),
			new Date(),
			trustedClient.getTrustChain().resolveExpirationTime(),
			null);
		
		regStmtClaims.setAudience(new Audience(rpEID));
		regStmtClaims.setTrustAnchorID(trustedClient.getTrustChain().getTrustAnchorEntityID());
		// The authority hint is the issuer of the first superior statement, which is the RP's
		// immediate superior in the chain. This throws if the chain has no superior statements.
		regStmtClaims.setAuthorityHints(List.of(trustedClient.getTrustChain().getSuperiorStatements().get(0).getClaimsSet().getIssuerEntityID()));
		regStmtClaims.setMetadata(EntityType.OPENID_RELYING_PARTY, clientInfo.toJSONObject());
		regStmtClaims.setMetadataPolicy(EntityType.OPENID_RELYING_PARTY, metadataPolicyToReturn);
		
		// Keep the client secret out of the log
		JSONObject loggedClaims = new JSONObject(regStmtClaims.toJSONObject());
		// The logged copy replaces the metadata with a version that has client_secret removed. The
		// signed statement still carries the secret.
		JSONObject loggedRPMetadata = clientInfo.toJSONObject();
		loggedRPMetadata.remove("client_secret");
		JSONObject loggedMetadata = new JSONObject();
		loggedMetadata.put(EntityType.OPENID_RELYING_PARTY.getValue(), loggedRPMetadata);
		loggedClaims.put("metadata", loggedMetadata);
		
		ProviderLoggers.FED_REGISTRATION.info("[OP8019]{} Explicit registration response statement for entity {}: {}",
			LogUtils.log(tenantCtx),
			rpEID,
			loggedClaims);
		
		try {
			// The statement is signed with the first key of the tenant's federation JWK set, so
			// key order decides the signing key.
			return EntityStatement.sign(regStmtClaims, CachingJWKSetLoader.loadForFederation(tenantCtx).getKeys().get(0));
		} catch (JOSEException e) {
			ProviderLoggers.FED_REGISTRATION.error("[OP8017]{} Couldn't sign RP entity statement for entity {}: {}", LogUtils.log(tenantCtx), rpEID, e.getMessage(), e);
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
	}
	
	
	/**
	 * Returns only the client ID, issue date, metadata and secret. The two trailing fields are
	 * dropped and set to null.
	 */
	static OIDCClientInformation pruneForClient(final OIDCClientInformation clientInfo) {
		
		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(),
			clientInfo.getSecret(),
			null,
			null);
	}
}
