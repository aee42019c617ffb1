/*
 * Issues tokens to a registered client in one call, with no browser round trip. The client is
 * looked up first, then the subject: a submitted session is stored, a session ID is looked up, or
 * a bare subject is taken from the request. The subject's earlier consent record for this client
 * feeds a new authorisation, which the authorisation store persists and encodes into tokens. If
 * there is a session, the client is then recorded on it as a relying party. An ID token is built
 * and added only when the request asks for one and its specification says to issue it; otherwise a
 * plain access token response is returned.
 */
package com.nimbusds.openid.connect.provider.authz;


import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.SID;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.authz.messages.out.DirectAuthorizationResponse;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;


/**
 * Handler of direct authorisations: a trusted party submits the subject
 * (or its session) and the consent, and gets the tokens back at once,
 * without the browser.
 */
@ThreadSafe
public class DirectAuthorizationHandler {
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore subjectSessionStore;
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The ID token factory.
	 */
	private final IDTokenFactory idTokenFactory;
	
	
	/**
	 * The authorisation factory.
	 */
	private final AuthorizationFactory authzFactory = new AuthorizationFactory();
	
	
	/**
	 * Creates a new direct authorisation handler.
	 *
	 * @param clientRegistry      The client registry.
	 * @param subjectSessionStore The subject session store.
	 * @param authzStore          The authorisation store.
	 * @param idTokenFactory      The ID token factory.
	 */
	public DirectAuthorizationHandler(final ReadOnlyClientRegistry clientRegistry,
					  final SubjectSessionStore subjectSessionStore,
					  final AuthorizationStore authzStore,
					  final IDTokenFactory idTokenFactory) {
		// Each dependency is checked here, so a null argument fails at construction with a
		// NullPointerException rather than later during a request.
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);
		this.authzStore = Objects.requireNonNull(authzStore);
		this.idTokenFactory = Objects.requireNonNull(idTokenFactory);
	}
	
	
	/**
	 * Processes a direct authorisation request.
	 *
	 * @param request   The request. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The response with the tokens.
	 *
	 * @throws GeneralException      If the request is invalid.
	 * @throws SessionQuotaException If a new subject session exhausted
	 *                               the subject's quota.
	 */
	public DirectAuthorizationResponse submitDirectAuthorization(final DirectAuthorizationRequest request,
								     final TenantContext tenantCtx)
		throws GeneralException, SessionQuotaException {
		
		// The lookup is scoped to the tenant, so a client ID registered under another tenant also
		// comes back null and is rejected as invalid_client.
		final OIDCClientInformation clientInfo = clientRegistry.getClient(request.getClientID(), tenantCtx);
		
		if (clientInfo == null) {
			throw new GeneralException("Invalid client_id", OAuth2Error.INVALID_CLIENT.setDescription("Invalid client_id"));
		}
		
		// Resolve the subject and its session
		Map.Entry<SID, SubjectSession> sessionEntry = null;
		
		// A submitted session takes precedence over a session ID. If both are absent, sessionEntry
		// stays null and the subject comes straight from the request. Storing a new session may
		// throw SessionQuotaException.
		if (request.getSubjectSession() != null) {
			sessionEntry = subjectSessionStore.add(request.getSubjectSession(), tenantCtx);
		} else if (request.getSubjectSID() != null) {
			// An unknown or expired session ID yields null and is rejected as invalid_request. It
			// does not fall back to the subject given in the request.
			sessionEntry = subjectSessionStore.getEntry(request.getSubjectSID(), false, tenantCtx);
			if (sessionEntry == null) {
				throw new GeneralException("Invalid subject session ID", OAuth2Error.INVALID_REQUEST.setDescription("Invalid or expired subject session ID (sub_sid)"));
			}
		}
		
		// With a session, both the subject and subjectSID come from the stored entry. Without one,
		// the subject is the request's and subjectSID is null, which later skips the relying-party
		// step.
		final Subject subject = sessionEntry != null ? sessionEntry.getValue().getSubject() : request.getSubject();
		final SID subjectSID = sessionEntry != null ? sessionEntry.getKey() : null;
		
		// The earlier authorisation of this subject for this client is converted through
		// ConsentRecord.from and handed to the factory along with the request.
		final AuthorizationRecord authzRecord = authzStore.get(subject, request.getClientID(), tenantCtx);
		
		// A client with no registered grant types gets an empty set, so the factory never receives
		// null.
		final Set<com.nimbusds.oauth2.sdk.GrantType> grantTypes = clientInfo.getOIDCMetadata().getGrantTypes() != null
			? clientInfo.getOIDCMetadata().getGrantTypes()
			: Set.of();
		
		final Authorization authz = authzFactory.createDirectAuthorization(
			tenantCtx.getIssuer(),
			subject,
			subjectSID,
			request,
			ConsentRecord.from(authzRecord),
			grantTypes);
		
		// This effectively final copy exists because sessionEntry is reassigned above. Java
		// lambdas and method references may capture only effectively final locals.
		final Map.Entry<SID, SubjectSession> finalSessionEntry = sessionEntry;
		
		// The store both persists the authorisation and returns the encoded tokens. The encoder
		// context receives the session through a supplier, which yields null when no session was
		// resolved.
		final Tokens tokens = authzStore.putAndGetTokens(
			authz,
			new TokenBinding(null, null, false),
			new TokenEncoderSPIContext(clientInfo, () -> finalSessionEntry != null ? finalSessionEntry.getValue() : null, idTokenFactory.getAdvancedClaimsSource()),
			tenantCtx);
		
		// The store's metadata is internal, it must not go into the response
		TokensMetadata.clear(tokens);
		
		// The client is linked to the session only after the tokens have been issued, so a failure
		// during issuance leaves the session unchanged.
		if (sessionEntry != null) {
			subjectSessionStore.addRelyingParty(sessionEntry.getKey(), clientInfo.getID(), tenantCtx);
		}
		
		ProviderLoggers.DIRECT_AUTHZ.info("[OP2304]{} Direct authorization: client_id={} sub={} scope={}",
			LogUtils.log(tenantCtx), clientInfo.getID(), subject, authz.getScope());
		
		// Either condition is enough to skip the ID token. For example, a request for an ID token
		// whose specification says not to issue one still gets a plain access token response.
		if (! request.isForIDToken() || ! request.getIDTokenSpec().issue()) {
			return new DirectAuthorizationResponse(new AccessTokenResponse(tokens), subjectSID);
		}
		
		final JWT idToken;
		try {
			// Resolved claims are embedded only when the claims transport is ID_TOKEN; otherwise
			// null is passed in their place.
			var spec = idTokenFactory.createIDTokenClaimsSpec(
				clientInfo,
				subjectSID,
				sessionEntry.getValue().getSubjectAuthentication(),
				request.getImpersonatedSubject(),
				request.getIDTokenSpec().getLifetime(),
				true,
				false,
				null,
				null,
				null,
				tokens.getAccessToken(),
				ClaimsTransport.ID_TOKEN.equals(request.getClaimsSpec().getTransport()) ? request.getResolvedClaims() : null,
				request.getClaimsSpec().getLocales(),
				request.getClaimsSpec().getPresetIDTokenClaims(),
				request.getClaimsSpec().getData(),
				tenantCtx);
			
			IDTokenClaimsSet claimsSet = idTokenFactory.createIDTokenClaimsSet(
				clientInfo,
				spec,
				finalSessionEntry::getKey,
				finalSessionEntry::getValue,
				authz.getScope(),
				tenantCtx);
			
			// The token's subject is the impersonated subject when one is given, otherwise the
			// resolved subject.
			idToken = idTokenFactory.createIDToken(
				claimsSet,
				request.getImpersonatedSubject() != null ? request.getImpersonatedSubject() : subject,
				clientInfo,
				tenantCtx);
			
		} catch (ClientMetadataConflictException e) {
			// A conflict with the client's registered metadata is reported as invalid_request,
			// with the original exception kept as the cause.
			throw new GeneralException(e.getMessage(), OAuth2Error.INVALID_REQUEST.setDescription("Client metadata conflict: " + e.getMessage()), e);
		}
		
		// The serialized ID token is returned together with the access and refresh tokens from the
		// store. The subject session ID, possibly null, is returned alongside.
		return new DirectAuthorizationResponse(
			new OIDCTokenResponse(new OIDCTokens(idToken.serialize(), tokens.getAccessToken(), tokens.getRefreshToken(), null)),
			subjectSID);
	}
}
