/*
 * Runs the login page's authorisation sessions as a small state machine over the authorisation
 * session store, keyed by random session IDs that live for the tenant's session lifetime. start
 * validates the request and checks the present subject session; if the subject must log in, it
 * stores an authentication session and returns its prompt, otherwise it goes straight on to
 * consent. submitAuthentication updates or creates the subject session, then proceedToConsent
 * either grants access from a stored authorisation record or stores a consent session and returns
 * its prompt. submitConsent and the consent bypass both go through issue, which stores the
 * authorisation and creates the code, access token and ID token. Each submit or cancel removes its
 * session before doing any work, so a session ID can be answered only once.
 */
package com.nimbusds.openid.connect.provider.authz;


import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.IDTokenClaimsSpec;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.authz.jarm.JARMFactory;
import com.nimbusds.openid.connect.provider.authz.messages.in.AuthorizationSessionStartRequest;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.out.AuthenticationPrompt;
import com.nimbusds.openid.connect.provider.authz.messages.out.ConsentPrompt;
import com.nimbusds.openid.connect.provider.authz.messages.out.MessageWithDetails;
import com.nimbusds.openid.connect.provider.authz.messages.out.RequestParameterSelection;
import com.nimbusds.openid.connect.provider.authz.resolvers.AuthenticationTimeRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.AuthorizationRecordResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentRecord;
import com.nimbusds.openid.connect.provider.authz.resolvers.DisplayResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.HintedSubjectResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.PairwiseSubjectPolicy;
import com.nimbusds.openid.connect.provider.authz.resolvers.PromptResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.ResolvedScopeRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.SubjectAuthenticationRequest;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsResponse;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ResolvedClaimsRequest;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSessionStore;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.checksession.SessionStateGenerator;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.idtoken.HintedSubject;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.wsb.WebSessionBootstrapIDTokenClaim;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.ACRRequest;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Handler of the authorisation session web API. The login page starts a
 * session with the query string of an OAuth 2.0 authorisation / OpenID
 * authentication request, and gets back one of:
 *
 * <ul>
 *     <li>an authentication prompt ({@code "type":"auth"}), answered with
 *         the subject authentication;
 *     <li>a consent prompt ({@code "type":"consent"}), answered with the
 *         consent;
 *     <li>the final response ({@code "type":"response"}) for the client,
 *         a success or a redirected error;
 *     <li>a non-redirecting error ({@code "type":"error"}) for the
 *         end-user.
 * </ul>
 *
 * <p>The pending sessions are kept in the authorisation session store,
 * keyed by their session ID, for the configured session lifetime.
 */
@ThreadSafe
public class AuthorizationSessionHandler {
	
	
	/**
	 * Random generator of authorisation session IDs.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * The initial request processor.
	 */
	private final InitialAuthorizationRequestProcessor initialProcessor;
	
	
	/**
	 * The client registry.
	 */
	private final ExtendedReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The authorisation session store.
	 */
	private final AuthorizationSessionStore sessionStore;
	
	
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
	 * The authorisation response factory.
	 */
	private final AuthorizationResponseFactory responseFactory;
	
	
	/**
	 * The ID token hint resolver.
	 */
	private final HintedSubjectResolver hintedSubjectResolver;
	
	
	/**
	 * The authorisation record resolver.
	 */
	private final AuthorizationRecordResolver authzRecordResolver;
	
	
	/**
	 * Creates a new authorisation session handler.
	 *
	 * @param opMetadataFactory     The OpenID provider metadata factory.
	 * @param clientRegistry        The client registry.
	 * @param fedAutoClientRegistry The federation automatic client
	 *                              registry.
	 * @param sessionStore          The authorisation session store,
	 *                              initialised.
	 * @param subjectSessionStore   The subject session store.
	 * @param authzStore            The authorisation store.
	 * @param idTokenFactory        The ID token factory.
	 * @param spiInitCtx            The SPI plug-in init context.
	 */
	public AuthorizationSessionHandler(final ProviderMetadataFactory opMetadataFactory,
					   final ExtendedReadOnlyClientRegistry clientRegistry,
					   final FederationAutomaticClientRegistry fedAutoClientRegistry,
					   final AuthorizationSessionStore sessionStore,
					   final SubjectSessionStore subjectSessionStore,
					   final AuthorizationStore authzStore,
					   final IDTokenFactory idTokenFactory,
					   final SPIInitContext spiInitCtx) {
		
		// The stores, client registry and ID token factory are checked for null up front, so bad
		// wiring fails when the handler is built rather than on the first request.
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.sessionStore = Objects.requireNonNull(sessionStore);
		this.subjectSessionStore = Objects.requireNonNull(subjectSessionStore);
		this.authzStore = Objects.requireNonNull(authzStore);
		this.idTokenFactory = Objects.requireNonNull(idTokenFactory);
		
		// The processor is bound to the authorisation endpoint and validates the raw query string
		// that start receives, returning the request paired with the registered client.
		initialProcessor = new InitialAuthorizationRequestProcessor(
			EndpointName.AUTHORIZATION,
			opMetadataFactory,
			clientRegistry,
			fedAutoClientRegistry,
			spiInitCtx);
		
		// The JARM factory shares the ID token factory's JWT facility, so signed authorisation
		// responses use the same keys as ID tokens.
		responseFactory = new AuthorizationResponseFactory(
			new JARMFactory(opMetadataFactory, idTokenFactory.getJWTFacility()),
			subjectSessionStore);
		
		// Resolves the hinted subject that start passes to resolveSubjectAuthenticationRequest as
		// the required subject.
		hintedSubjectResolver = new HintedSubjectResolver(idTokenFactory);
		
		// Looks up the stored authorisation record for a subject and client, which
		// proceedToConsent uses to decide whether the consent prompt can be skipped.
		authzRecordResolver = new AuthorizationRecordResolver(authzStore);
	}
	
	
	/**
	 * Generates a new authorisation session ID.
	 *
	 * @return The session ID.
	 */
	static SID generateSessionID() {
		// 32 random bytes give 256 bits; Base64URL encoding without padding turns them into a
		// 43-character session ID.
		byte[] bytes = new byte[32];
		SECURE_RANDOM.nextBytes(bytes);
		return new SID(Base64URL.encode(bytes).toString());
	}
	
	
	/**
	 * Returns the lifetime of the authorisation sessions.
	 */
	private static Duration sessionLifetime(final TenantContext tenantCtx) {
		// The configured value is in minutes; zero or a negative value falls back to the default,
		// so 0 gives DEFAULT_SESSION_LIFETIME minutes and 15 gives a 15-minute session.
		long minutes = AuthorizationEndpointConfiguration.from(tenantCtx).sessionLifetime;
		return Duration.ofMinutes(minutes > 0 ? minutes : AuthorizationEndpointConfiguration.DEFAULT_SESSION_LIFETIME);
	}
	
	
	/**
	 * Starts a new authorisation session.
	 *
	 * @param request   The start request. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return An authentication prompt, a consent prompt, the final
	 *         response or a non-redirecting error.
	 *
	 * @throws SessionQuotaException If the subject session quota was
	 *                               exhausted.
	 */
	public MessageWithDetails start(final AuthorizationSessionStartRequest request,
					final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		// The login page's opaque data object; it is stored with each session and returned in
		// every prompt or response unless a later submission replaces it.
		final JSONObject data = request.getData();
		
		Pair<AuthorizationRequest, OIDCClientInformation> validated;
		// An invalid request or client ends here with a GeneralException, before any subject
		// session is read or any authorisation session is created.
		try {
			validated = initialProcessor.processForAuthZEndpoint(request.getURIQueryString(), tenantCtx);
		} catch (GeneralException e) {
			// The redirect URI template parameter is applied to the exception too. Client info
			// comes from the rewritten exception if it carries any, else from the original one,
			// else stays null.
			GeneralException ge = RedirectURITemplate.apply(e, request.getRedirectURITemplateParam());
			OIDCClientInformation clientInfo = ge instanceof GeneralExceptionWithClientInfo
				? ((GeneralExceptionWithClientInfo) ge).getOIDCClientInformation()
				: (e instanceof GeneralExceptionWithClientInfo ? ((GeneralExceptionWithClientInfo) e).getOIDCClientInformation() : null);
			return responseFactory.composeErrorResponse(ge, false, null, clientInfo, data, tenantCtx);
		}
		
		// The same template is applied to the validated request, so every later redirect, success
		// or error, goes to the expanded URI.
		final AuthorizationRequest authzRequest = RedirectURITemplate.apply(validated.getLeft(), request.getRedirectURITemplateParam());
		final OIDCClientInformation clientInfo = validated.getRight();
		
		// The present subject session, if any
		final Map.Entry<SID, SubjectSession> sessionEntry = request.getSubjectSID() != null
			? subjectSessionStore.getEntry(request.getSubjectSID(), false, tenantCtx)
			: null;
		
		// Every GeneralException from hint resolution, the prompt=none check and proceedToConsent
		// is turned into an error response, with its redirection details filled in from the
		// request by withClientInfo.
		try {
			// Resolved for the validated client; it supplies the subject that the authentication
			// must match, which yields the "sub" reason when the session belongs to someone else.
			final HintedSubject hintedSubject = hintedSubjectResolver.resolve(authzRequest, clientInfo, tenantCtx);
			
			// Returns null only when a present subject session satisfies the request. Without a
			// session the reason is "no_session", so a null result here implies sessionEntry is
			// not null.
			final SubjectAuthenticationRequest authRequest = resolveSubjectAuthenticationRequest(
				authzRequest,
				sessionEntry != null ? sessionEntry.getValue() : null,
				hintedSubject,
				tenantCtx);
			
			// Runs after resolution so it sees whether authentication is needed; any
			// GeneralException it raises becomes a redirected error through the catch below.
			PromptResolver.from(tenantCtx).checkSubjectAuthenticationOnPromptNone(authzRequest, authRequest);
			
			if (authRequest != null) {
				
				// A fresh ID for the authentication session; the login page must send the subject
				// authentication to this ID.
				final SID sid = generateSessionID();
				
				// The issuer is stored so isOfTenant can reject the session for another tenant.
				// The present subject session ID is kept so submitAuthentication can update that
				// session when the same subject logs in again.
				sessionStore.putAuthenticationSession(
					sid,
					new AuthenticationSession(
						tenantCtx.getIssuer(),
						tenantCtx.getTenantID(),
						authzRequest,
						null,
						sessionEntry != null ? sessionEntry.getKey() : null,
						request.getUAFingerprint(),
						data),
					sessionLifetime(tenantCtx));
				
				// The reason is the resolver's string, for example "expired" or "max_age".
				ProviderLoggers.AUTHZ.debug("[OP2160]{} Authentication prompt: sid={} reason={}", LogUtils.log(tenantCtx), sid, authRequest.reason());
				
				// The prompt carries the new session ID and the present subject session, if any,
				// so the login page can show who is signed in.
				return composeAuthenticationPrompt(sid, authzRequest, clientInfo, sessionEntry, authRequest, data, tenantCtx);
			}
			
			// No authentication is needed, so the present subject session is used as is and
			// newSession is false; sessionEntry is non-null on this path, as shown above.
			return proceedToConsent(authzRequest, clientInfo, sessionEntry, false, data, tenantCtx);
			
		} catch (GeneralException e) {
			// Errors after validation get the present subject session and newSession false, so the
			// response factory does not treat that session as new.
			return responseFactory.composeErrorResponse(withClientInfo(e, authzRequest), false, sessionEntry, clientInfo, data, tenantCtx);
		}
	}
	
	
	/**
	 * Returns the prompt of a pending authorisation session again.
	 *
	 * @param sid       The authorisation session ID. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The prompt, {@code null} if the session is invalid or
	 *         expired.
	 */
	public @Nullable MessageWithDetails get(final SID sid, final TenantContext tenantCtx) {
		
		// An ID may name an authentication session or a consent session, so both stores are tried,
		// authentication first.
		AuthenticationSession authSession = sessionStore.getAuthenticationSession(sid);
		
		// A session stored without an issuer matches any tenant; otherwise the issuer must equal
		// the tenant's.
		if (authSession != null && isOfTenant(authSession.getIssuer(), tenantCtx)) {
			
			AuthorizationRequest authzRequest = authSession.getAuthorizationRequest();
			// A client removed since the session started makes the session count as invalid, so
			// the endpoint answers 404.
			OIDCClientInformation clientInfo = clientRegistry.getClient(authzRequest.getClientID(), tenantCtx);
			if (clientInfo == null) {
				return null;
			}
			// The present subject session is reloaded, because it may have expired or changed
			// since start.
			Map.Entry<SID, SubjectSession> sessionEntry = authSession.getSubjectSID() != null
				? subjectSessionStore.getEntry(authSession.getSubjectSID(), true, tenantCtx)
				: null;
			// Resolved again without the hinted subject, so the prompt reflects the subject
			// session as it is now.
			SubjectAuthenticationRequest authRequest = resolveSubjectAuthenticationRequest(
				authzRequest,
				sessionEntry != null ? sessionEntry.getValue() : null,
				null,
				tenantCtx);
			// If the subject session now satisfies the request, a "login" authentication request
			// with the login hint and ACR is built instead, because a pending authentication
			// session must always show an authentication prompt.
			if (authRequest == null) {
				authRequest = new SubjectAuthenticationRequest("login", null, loginHint(authzRequest), acrRequest(authzRequest), false, false);
			}
			return composeAuthenticationPrompt(sid, authzRequest, clientInfo, sessionEntry, authRequest, authSession.getData(), tenantCtx);
		}
		
		// Reached only when no authentication session of this tenant has the ID.
		ConsentSession consentSession = sessionStore.getConsentSession(sid);
		
		if (consentSession != null && isOfTenant(consentSession.getIssuer(), tenantCtx)) {
			
			AuthorizationRequest authzRequest = consentSession.getAuthorizationRequest();
			OIDCClientInformation clientInfo = clientRegistry.getClient(authzRequest.getClientID(), tenantCtx);
			if (clientInfo == null) {
				return null;
			}
			// A consent prompt needs its subject session; if that session expired, the result is
			// null and the endpoint answers 404.
			Map.Entry<SID, SubjectSession> sessionEntry = subjectSessionStore.getEntry(consentSession.getSubjectSID(), true, tenantCtx);
			if (sessionEntry == null) {
				return null;
			}
			// The prompt is rebuilt from the stored consent session, so repeated GETs return the
			// same scope and claims to consent to.
			return composeConsentPrompt(sid, consentSession, clientInfo, sessionEntry, consentSession.getData(), tenantCtx);
		}
		
		// Unknown, expired or other-tenant IDs all end here, and the endpoint turns null into 404.
		return null;
	}
	
	
	/**
	 * Submits the subject authentication for a session in the
	 * authentication state. The JSON object carries the subject
	 * authentication ({@code sub}, {@code auth_time}, {@code acr},
	 * {@code amr}), and optionally the subject session {@code claims},
	 * {@code data} and lifetimes ({@code max_life}, {@code auth_life},
	 * {@code max_idle}, in minutes).
	 *
	 * @param sid        The authorisation session ID. Must not be
	 *                   {@code null}.
	 * @param jsonObject The subject authentication. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return A consent prompt, the final response or a non-redirecting
	 *         error, {@code null} if the session is invalid or expired.
	 *
	 * @throws ParseException        If the subject authentication is
	 *                               invalid.
	 * @throws SessionQuotaException If the subject session quota was
	 *                               exhausted.
	 */
	public @Nullable MessageWithDetails submitAuthentication(final SID sid,
								 final JSONObject jsonObject,
								 final TenantContext tenantCtx)
		throws ParseException, SessionQuotaException {
		
		// Parsed before the session lookup, so malformed input throws ParseException (HTTP 400)
		// and leaves the pending session in place for a retry.
		SubjectAuthentication parsedAuth = SubjectAuthentication.parse(jsonObject);
		
		AuthenticationSession authSession = sessionStore.getAuthenticationSession(sid);
		
		// Returns null (HTTP 404) for an unknown or expired ID or a session of another tenant.
		if (authSession == null || ! isOfTenant(authSession.getIssuer(), tenantCtx)) {
			return null;
		}
		
		// Removed before any further work, so a repeated or concurrent submission finds no session
		// and gets 404 even if a later step fails.
		sessionStore.removeAuthenticationSession(sid);
		
		// A submission without auth_time is stamped with the current time; subject, ACR and AMR
		// are kept.
		final SubjectAuthentication subjectAuth = parsedAuth.getTime() != null ? parsedAuth
			: new SubjectAuthentication(parsedAuth.getSubject(), Instant.now(), parsedAuth.getACR(), parsedAuth.getAMRList());
		
		final AuthorizationRequest authzRequest = authSession.getAuthorizationRequest();
		final OIDCClientInformation clientInfo = clientRegistry.getClient(authzRequest.getClientID(), tenantCtx);
		// A data object in the submission replaces the stored data; a missing or non-object value
		// keeps the data stored at start.
		final JSONObject data = jsonObject.get("data") instanceof JSONObject ? (JSONObject) jsonObject.get("data") : authSession.getData();
		
		// A client deleted since start cannot be redirected to, so the error is built without
		// client info or subject session.
		if (clientInfo == null) {
			return responseFactory.composeErrorResponse(
				new GeneralException("Client no longer registered", OAuth2Error.INVALID_CLIENT),
				false, null, null, data, tenantCtx);
		}
		
		// Re-authentication of the subject of the present session updates it,
		// else a new subject session is created
		Map.Entry<SID, SubjectSession> sessionEntry = null;
		boolean newSession = false;
		
		// Only the subject session recorded at start is a candidate, and only when the same
		// subject logs in again. A different subject, a vanished session or a null result from the
		// update all fall through to creating a new session.
		if (authSession.getSubjectSID() != null) {
			SubjectSession present = subjectSessionStore.get(authSession.getSubjectSID(), tenantCtx);
			if (present != null && present.getSubject().equals(subjectAuth.getSubject())) {
				SubjectSession updated = subjectSessionStore.updateSubjectAuthentication(authSession.getSubjectSID(), subjectAuth, tenantCtx);
				if (updated != null) {
					sessionEntry = new ImmutablePair<>(authSession.getSubjectSID(), updated);
				}
			}
		}
		
		if (sessionEntry == null) {
			// The tenant's session store defaults are loaded only when a new session must be
			// created; a failure is wrapped in the unchecked ProviderException, which the
			// endpoint's catch-all turns into a server error.
			TenantConfiguration sessionConfig;
			try {
				sessionConfig = TenantConfiguration.from(tenantCtx);
			} catch (Exception e) {
				throw new ProviderException("Couldn't load the session store configuration: " + e.getMessage(), e);
			}
			// max_life, auth_life and max_idle from the submission override the tenant defaults,
			// for example "max_life":120 sets 120 minutes; a non-number throws ParseException.
			// Session claims come from "claims" and session data from "session_data"; non-object
			// values are ignored.
			SubjectSession.Builder builder = new SubjectSession.Builder(subjectAuth)
				.maxLifetime(jsonObject.get("max_life") != null ? com.nimbusds.oauth2.sdk.util.JSONObjectUtils.getLong(jsonObject, "max_life") : sessionConfig.maxLifetime)
				.authLifetime(jsonObject.get("auth_life") != null ? com.nimbusds.oauth2.sdk.util.JSONObjectUtils.getLong(jsonObject, "auth_life") : sessionConfig.authLifetime)
				.maxIdleTime(jsonObject.get("max_idle") != null ? com.nimbusds.oauth2.sdk.util.JSONObjectUtils.getLong(jsonObject, "max_idle") : sessionConfig.maxIdleTime)
				.claims(jsonObject.get("claims") instanceof JSONObject ? (JSONObject) jsonObject.get("claims") : null)
				.data(jsonObject.get("session_data") instanceof JSONObject ? (JSONObject) jsonObject.get("session_data") : null);
			// May throw SessionQuotaException, which the endpoint maps to its quota error; the
			// returned entry carries the new subject session ID.
			sessionEntry = subjectSessionStore.add(builder.build(), tenantCtx);
			// Marks the session as new so the consent or response step and the error path can pass
			// this on to the response factory.
			newSession = true;
			ProviderLoggers.AUTHZ.debug("[OP2161]{} Created subject session for {}", LogUtils.log(tenantCtx), subjectAuth.getSubject());
		}
		
		try {
			// The same step start uses; from here the flow is either a granted response or a
			// consent prompt.
			return proceedToConsent(authzRequest, clientInfo, sessionEntry, newSession, data, tenantCtx);
		} catch (GeneralException e) {
			return responseFactory.composeErrorResponse(withClientInfo(e, authzRequest), newSession, sessionEntry, clientInfo, data, tenantCtx);
		}
	}
	
	
	/**
	 * Submits the consent for a session in the consent state.
	 *
	 * @param sid       The authorisation session ID. Must not be
	 *                  {@code null}.
	 * @param consent   The consent. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The final response or a non-redirecting error,
	 *         {@code null} if the session is invalid or expired.
	 */
	public @Nullable MessageWithDetails submitConsent(final SID sid,
							  final Consent consent,
							  final TenantContext tenantCtx) {
		
		// Only consent sessions are looked up; an ID still in the authentication state gets null
		// and then 404.
		ConsentSession consentSession = sessionStore.getConsentSession(sid);
		
		if (consentSession == null || ! isOfTenant(consentSession.getIssuer(), tenantCtx)) {
			return null;
		}
		
		// Removed first, so the consent can be submitted only once even if issuing fails below.
		sessionStore.removeConsentSession(sid);
		
		final AuthorizationRequest authzRequest = consentSession.getAuthorizationRequest();
		// Data sent with the consent replaces the data stored in the consent session.
		final JSONObject data = consent.getData() != null ? consent.getData() : consentSession.getData();
		final OIDCClientInformation clientInfo = clientRegistry.getClient(authzRequest.getClientID(), tenantCtx);
		
		// Reloaded because the subject session may have expired while the consent prompt was
		// shown.
		final Map.Entry<SID, SubjectSession> sessionEntry = subjectSessionStore.getEntry(consentSession.getSubjectSID(), true, tenantCtx);
		
		// A client deleted since the prompt is answered without redirection details, but with the
		// subject session entry.
		if (clientInfo == null) {
			return responseFactory.composeErrorResponse(
				new GeneralException("Client no longer registered", OAuth2Error.INVALID_CLIENT),
				false, sessionEntry, null, data, tenantCtx);
		}
		
		try {
			// An expired subject session becomes a login_required error that withClientInfo
			// redirects back to the client.
			if (sessionEntry == null) {
				throw new GeneralException("Subject session expired", OIDCError.LOGIN_REQUIRED);
			}
			
			// The consent is adjusted for the client's subject type, and every later step uses
			// this adjusted consent rather than the submitted one.
			final Consent securedConsent = PairwiseSubjectPolicy.secureAccessTokenSubject(
				consent,
				clientInfo.getOIDCMetadata().getSubjectType(),
				false);
			
			// A client without registered grant types is given an empty set rather than null.
			final Authorization authz = authzFactory.createAuthorization(
				tenantCtx.getIssuer(),
				consentSession,
				securedConsent,
				clientInfo.getOIDCMetadata().getGrantTypes() != null ? clientInfo.getOIDCMetadata().getGrantTypes() : Set.of());
			
			// Works out which consented claims go into the ID token and what claims data comes
			// with them.
			ClaimsResponse claimsResponse = ClaimsResponse.resolve(consentSession, securedConsent);
			
			// Stores the authorisation and creates the code and tokens; its ID token lifetime and
			// preset claims come from the consent's ID token spec.
			OIDCSecurityObjects securityObjects = issue(
				authzRequest,
				clientInfo,
				authz,
				sessionEntry,
				consentSession.getSubjectAuthentication(),
				securedConsent.getImpersonatedSubject(),
				securedConsent.getIDTokenSpec().getLifetime(),
				claimsResponse.getClaimsInIDToken(false),
				securedConsent.getClaimsSpec().getPresetIDTokenClaims(),
				claimsResponse.getClaimsData(),
				tenantCtx);
			
			// The client is recorded in the subject session only after issuing succeeded, so a
			// failed issue does not list the client.
			subjectSessionStore.addRelyingParty(sessionEntry.getKey(), clientInfo.getID(), tenantCtx);
			
			// Logged at info level, with the subject and scope of the created authorisation.
			ProviderLoggers.AUTHZ.info("[OP2162]{} Authorization granted: client_id={} sub={} scope={}",
				LogUtils.log(tenantCtx), clientInfo.getID(), authz.getSubject(), authz.getScope());
			
			// The subject session ID goes with the final response, for the login
			// page to keep (the V2 API's Subject-Session-ID header)
			return responseFactory.composeAuthorizationResponse(
				authzRequest,
				clientInfo,
				sessionEntry.getKey(),
				true,
				null,
				securityObjects,
				SessionStateGenerator.generate(clientInfo.getID(), authzRequest.getRedirectionURI(), sessionEntry.getKey(), tenantCtx),
				data,
				tenantCtx);
			
		} catch (GeneralException e) {
			// Any GeneralException from the steps above, including the expired-session one,
			// becomes an error response with the request's redirection details.
			return responseFactory.composeErrorResponse(withClientInfo(e, authzRequest), false, sessionEntry, clientInfo, data, tenantCtx);
		}
	}
	
	
	/**
	 * Cancels a pending authorisation session. The client receives an
	 * {@code access_denied} error.
	 *
	 * @param sid       The authorisation session ID. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The final error response, {@code null} if the session is
	 *         invalid or expired.
	 */
	public @Nullable MessageWithDetails cancel(final SID sid, final TenantContext tenantCtx) {
		
		// Stays null unless a session of this tenant is found, which signals the 404 case below.
		AuthorizationRequest authzRequest = null;
		JSONObject data = null;
		SID subjectSID = null;
		
		AuthenticationSession authSession = sessionStore.getAuthenticationSession(sid);
		// The authentication state is checked first; the consent store is read only when no
		// matching authentication session exists.
		if (authSession != null && isOfTenant(authSession.getIssuer(), tenantCtx)) {
			// Removed before the response is built, so a second cancel, or a later submit, gets
			// 404.
			sessionStore.removeAuthenticationSession(sid);
			authzRequest = authSession.getAuthorizationRequest();
			data = authSession.getData();
			subjectSID = authSession.getSubjectSID();
		} else {
			ConsentSession consentSession = sessionStore.getConsentSession(sid);
			if (consentSession != null && isOfTenant(consentSession.getIssuer(), tenantCtx)) {
				sessionStore.removeConsentSession(sid);
				authzRequest = consentSession.getAuthorizationRequest();
				data = consentSession.getData();
				subjectSID = consentSession.getSubjectSID();
			}
		}
		
		// No pending session of this tenant has the ID.
		if (authzRequest == null) {
			return null;
		}
		
		// May be null when the client was deleted; it is passed on as is.
		OIDCClientInformation clientInfo = clientRegistry.getClient(authzRequest.getClientID(), tenantCtx);
		// The subject session, if it still exists, goes with the error response.
		Map.Entry<SID, SubjectSession> sessionEntry = subjectSID != null ? subjectSessionStore.getEntry(subjectSID, true, tenantCtx) : null;
		
		ProviderLoggers.AUTHZ.info("[OP2163]{} Authorization session cancelled: client_id={}", LogUtils.log(tenantCtx), authzRequest.getClientID());
		
		// The access_denied error takes its client ID, redirect URI, response mode and state from
		// the request, so it is sent back to the client rather than shown to the end-user.
		return responseFactory.composeErrorResponse(
			withClientInfo(new GeneralException("Access denied", OAuth2Error.ACCESS_DENIED.setDescription("Access denied by resource owner or authorization server")), authzRequest),
			false,
			sessionEntry,
			clientInfo,
			data,
			tenantCtx);
	}
	
	
	/**
	 * Shuts down this handler.
	 */
	public void shutdown() {
		// Stops the initial request processor, the only member here that is shut down explicitly.
		initialProcessor.shutdown();
	}
	
	
	/**
	 * Returns {@code true} if a session with the specified issuer belongs
	 * to the tenant.
	 */
	private static boolean isOfTenant(final com.nimbusds.oauth2.sdk.id.@Nullable Issuer issuer, final TenantContext tenantCtx) {
		// A null issuer matches every tenant; otherwise the issuer must equal the tenant's, so a
		// session started with issuer A is hidden from a request resolved to issuer B.
		return issuer == null || issuer.equals(tenantCtx.getIssuer());
	}
	
	
	/**
	 * Completes an exception with the redirection details of the
	 * request, so the error can be sent back to the client.
	 */
	private static GeneralException withClientInfo(final GeneralException e, final AuthorizationRequest authzRequest) {
		
		// An exception that already has a redirection URI is returned unchanged, so its own
		// redirection details win.
		if (e.getRedirectionURI() != null) {
			return e;
		}
		// The rebuilt exception takes the client ID, redirect URI, implied response mode and state
		// from the request; a missing error object becomes server_error, and the original is kept
		// as the cause.
		return new GeneralException(
			e.getMessage(),
			e.getErrorObject() != null ? e.getErrorObject() : OAuth2Error.SERVER_ERROR,
			authzRequest.getClientID(),
			authzRequest.getRedirectionURI(),
			authzRequest.impliedResponseMode(),
			authzRequest.getState(),
			e);
	}
	
	
	/**
	 * Returns the login hint of the request.
	 */
	private static @Nullable String loginHint(final AuthorizationRequest authzRequest) {
		// Plain OAuth requests have no login hint, so only OpenID authentication requests give
		// one.
		return authzRequest instanceof AuthenticationRequest ? ((AuthenticationRequest) authzRequest).getLoginHint() : null;
	}
	
	
	/**
	 * Returns the ACR request of the request.
	 */
	private static @Nullable ACRRequest acrRequest(final AuthorizationRequest authzRequest) {
		// An empty ACR request is treated as none, so the acr check and the prompt see null rather
		// than an empty request.
		ACRRequest acrRequest = ACRRequest.resolve(authzRequest);
		return acrRequest != null && ! acrRequest.isEmpty() ? acrRequest : null;
	}
	
	
	/**
	 * Resolves whether the subject must be authenticated.
	 *
	 * @return The subject authentication request, {@code null} if the
	 *         present subject session satisfies the request.
	 */
	SubjectAuthenticationRequest resolveSubjectAuthenticationRequest(final AuthorizationRequest authzRequest,
									 final @Nullable SubjectSession session,
									 final @Nullable HintedSubject hintedSubject,
									 final TenantContext tenantCtx) {
		
		// Needed both for the login check and for the select_account and create flags.
		final Prompt prompt = authzRequest.getPrompt();
		// The hinted subject that is authenticated becomes the subject the authentication must
		// match; without a hint any subject may satisfy the request.
		final Subject requiredSubject = hintedSubject != null ? hintedSubject.authenticated() : null;
		final ACRRequest acrRequest = acrRequest(authzRequest);
		// These two flags are passed on in the authentication request even when another reason
		// applies.
		final boolean selectAccount = prompt != null && prompt.contains(Prompt.Type.SELECT_ACCOUNT);
		final boolean createAccount = prompt != null && prompt.contains(Prompt.Type.CREATE);
		
		String reason = null;
		
		// The checks run in order and the first match sets the reason. For example, with a current
		// session and prompt=login the reason is "login", even if the hinted subject differs.
		if (session == null) {
			reason = "no_session";
		} else if (session.authLifetimeHasExpired(Instant.now())) {
			// The session exists but its authentication lifetime has passed at this instant.
			reason = "expired";
		} else if (prompt != null && prompt.contains(Prompt.Type.LOGIN)) {
			reason = "login";
		} else if (AuthorizationEndpointConfiguration.from(tenantCtx).alwaysPromptForAuth) {
			// The tenant requires a fresh login on every request.
			reason = "always";
		} else if (requiredSubject != null && ! requiredSubject.equals(session.getSubject())) {
			// The session belongs to another subject than the hint requires.
			reason = "sub";
		} else if (authzRequest instanceof AuthenticationRequest && ((AuthenticationRequest) authzRequest).getMaxAge() >= 0 &&
			(session.getSubjectAuthentication().getTime() == null ||
			 session.getSubjectAuthentication().getTime().plusSeconds(((AuthenticationRequest) authzRequest).getMaxAge()).isBefore(Instant.now()))) {
			// A negative max age is skipped. With max_age=300 and an authentication at 10:00, a
			// request at 10:06 finds 10:05 before now and gives "max_age"; a missing
			// authentication time also counts as too old.
			reason = "max_age";
		} else if (acrRequest != null && acrRequest.getEssentialACRs() != null && ! acrRequest.getEssentialACRs().isEmpty()) {
			// Only essential ACRs are checked; voluntary ones never force a new login.
			ACR acr = session.getSubjectAuthentication().getACR();
			if (acr == null || ! acrRequest.getEssentialACRs().contains(acr)) {
				// The session's ACR is missing or not among the essential values, for example a
				// session with ACR "1" against an essential value "2".
				reason = "acr";
			}
		}
		
		// Account selection and creation force a prompt only when no other reason applies; with
		// both present, "select_account" wins.
		if (reason == null && (selectAccount || createAccount)) {
			reason = selectAccount ? "select_account" : "create";
		}
		
		// Null tells the caller that the present subject session satisfies the request and no
		// prompt is needed.
		if (reason == null) {
			return null;
		}
		
		// The reason and hints go into the request that composeAuthenticationPrompt turns into the
		// prompt.
		return new SubjectAuthenticationRequest(reason, requiredSubject, loginHint(authzRequest), acrRequest, selectAccount, createAccount);
	}
	
	
	/**
	 * Composes an authentication prompt.
	 */
	private AuthenticationPrompt composeAuthenticationPrompt(final SID sid,
								 final AuthorizationRequest authzRequest,
								 final OIDCClientInformation clientInfo,
								 final Map.@Nullable Entry<SID, SubjectSession> sessionEntry,
								 final SubjectAuthenticationRequest authRequest,
								 final @Nullable JSONObject data,
								 final TenantContext tenantCtx) {
		
		// The configuration decides whether client info and which request parameters appear in the
		// prompt.
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		// Client info is only included when the tenant configuration enables it, and the request
		// parameters are filtered to the configured names.
		return new AuthenticationPrompt(
			sid,
			DisplayResolver.resolve(authzRequest),
			authzRequest instanceof AuthenticationRequest ? ((AuthenticationRequest) authzRequest).getUILocales() : null,
			null,
			sessionEntry,
			authRequest.requiredSubject(),
			authRequest.loginHint(),
			authRequest.acrRequest(),
			authRequest.selectAccount(),
			authRequest.createAccount(),
			config.includeClientInfoInAuthPrompt ? clientInfo : null,
			new RequestParameterSelection(authzRequest, config.requestParamsInAuthPrompt),
			data);
	}
	
	
	/**
	 * Composes a consent prompt.
	 */
	private ConsentPrompt composeConsentPrompt(final SID sid,
						   final ConsentSession consentSession,
						   final OIDCClientInformation clientInfo,
						   final Map.Entry<SID, SubjectSession> sessionEntry,
						   final @Nullable JSONObject data,
						   final TenantContext tenantCtx) {
		
		// Read per call, so the prompt follows the tenant's current configuration.
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		AuthorizationRequest authzRequest = consentSession.getAuthorizationRequest();
		// Without a stored record, ConsentRecord.NONE is used, so the scope and claims requests
		// resolve against nothing previously consented.
		ConsentRecord consentRecord = consentSession.getConsentRecord() != null ? consentSession.getConsentRecord() : ConsentRecord.NONE;
		
		// The requested scope is compared with the previously consented scope, so the prompt can
		// tell new values from already granted ones.
		ResolvedScopeRequest scopeRequest = ResolvedScopeRequest.resolve(
			authzRequest.getScope(),
			consentRecord.scope() != null ? consentRecord.scope() : new Scope());
		
		// Claims are resolved the same way, against the previously consented claims.
		ResolvedClaimsRequest claimsRequest = resolveClaimsRequest(authzRequest, consentRecord, tenantCtx);
		
		// The raw claims request is added only when the configuration allows it and the request is
		// an OpenID authentication request.
		return new ConsentPrompt(
			sid,
			DisplayResolver.resolve(authzRequest),
			authzRequest instanceof AuthenticationRequest ? ((AuthenticationRequest) authzRequest).getUILocales() : null,
			consentSession.getImpersonatedSubject(),
			sessionEntry,
			clientInfo,
			scopeRequest,
			claimsRequest,
			config.includeRawClaimsRequestInPrompt && authzRequest instanceof AuthenticationRequest ? ((AuthenticationRequest) authzRequest).getOIDCClaims() : null,
			config.includeOtherConsentedScopeAndClaimsInPrompt,
			null,
			null,
			new RequestParameterSelection(authzRequest, config.requestParamsInConsentPrompt),
			data);
	}
	
	
	/**
	 * Resolves the claims request of an authorisation request.
	 */
	private static ResolvedClaimsRequest resolveClaimsRequest(final AuthorizationRequest authzRequest,
								  final ConsentRecord consentRecord,
								  final TenantContext tenantCtx) {
		
		// For a plain OAuth request, scope, claims and claims locales are passed as null, so only
		// the response type and the consented claims shape the result.
		boolean openID = authzRequest instanceof AuthenticationRequest;
		
		return new ClaimsRequestResolver(CustomClaimsMap.from(tenantCtx)).resolve(
			authzRequest.getResponseType(),
			openID ? authzRequest.getScope() : null,
			openID ? ((AuthenticationRequest) authzRequest).getOIDCClaims() : null,
			openID ? ((AuthenticationRequest) authzRequest).getClaimsLocales() : null,
			consentRecord.claims() != null ? consentRecord.claims() : Set.of());
	}
	
	
	/**
	 * With an authenticated subject, completes the authorisation without
	 * a prompt if the subject consented to everything before, else
	 * starts a consent session and returns its prompt.
	 */
	private MessageWithDetails proceedToConsent(final AuthorizationRequest authzRequest,
						    final OIDCClientInformation clientInfo,
						    final Map.Entry<SID, SubjectSession> sessionEntry,
						    final boolean newSession,
						    final @Nullable JSONObject data,
						    final TenantContext tenantCtx)
		throws GeneralException {
		
		// The caller passes a non-null entry: either the present session that satisfied start, or
		// the session created or updated in submitAuthentication.
		final SubjectSession session = sessionEntry.getValue();
		
		// The record is looked up for this subject and client; null means the subject never
		// authorised this client.
		final AuthorizationRecord authzRecord = authzRecordResolver.resolve(session.getSubject(), null, authzRequest.getClientID(), tenantCtx);
		// Converts the record into the consented scope and claims used by both resolvers below.
		final ConsentRecord consentRecord = ConsentRecord.from(authzRecord);
		
		final ResolvedScopeRequest scopeRequest = ResolvedScopeRequest.resolve(
			authzRequest.getScope(),
			consentRecord.scope() != null ? consentRecord.scope() : new Scope());
		final ResolvedClaimsRequest claimsRequest = resolveClaimsRequest(authzRequest, consentRecord, tenantCtx);
		
		final PromptResolver promptResolver = PromptResolver.from(tenantCtx);
		// The prompt can only be bypassed when a record exists and the prompt resolver accepts the
		// request's prompt with the resolved scope and claims.
		final boolean bypassConsent = authzRecord != null && promptResolver.bypassConsentPrompt(authzRequest.getPrompt(), scopeRequest, claimsRequest);
		
		if (bypassConsent) {
			
			// Builds the authorisation from the stored record instead of a fresh consent, using
			// the tenant's custom claims map.
			Authorization authz = authzFactory.createPromptNoneAuthorization(
				tenantCtx.getIssuer(),
				authzRequest,
				authzRecord,
				consentRecord,
				CustomClaimsMap.from(tenantCtx),
				clientInfo.getOIDCMetadata().getGrantTypes() != null ? clientInfo.getOIDCMetadata().getGrantTypes() : Set.of());
			
			// Claims are resolved from the request and the custom claims map, not from a consent
			// session.
			ClaimsResponse claimsResponse = ClaimsResponse.resolveForPromptNone(authzRequest, CustomClaimsMap.from(tenantCtx));
			
			// No impersonated subject, preset claims or claims data are passed on this path, and
			// the lifetime argument is 0L.
			OIDCSecurityObjects securityObjects = issue(
				authzRequest,
				clientInfo,
				authz,
				sessionEntry,
				session.getSubjectAuthentication(),
				null,
				0L,
				claimsResponse.getClaimsInIDToken(false),
				null,
				null,
				tenantCtx);
			
			// The client is recorded in the subject session once issuing succeeded.
			subjectSessionStore.addRelyingParty(sessionEntry.getKey(), clientInfo.getID(), tenantCtx);
			
			ProviderLoggers.AUTHZ.info("[OP2164]{} Authorization granted from consent record: client_id={} sub={}",
				LogUtils.log(tenantCtx), clientInfo.getID(), session.getSubject());
			
			// Unlike submitConsent, the session object and the newSession flag are passed on to
			// the response factory.
			return responseFactory.composeAuthorizationResponse(
				authzRequest,
				clientInfo,
				sessionEntry.getKey(),
				newSession,
				session,
				securityObjects,
				SessionStateGenerator.generate(clientInfo.getID(), authzRequest.getRedirectionURI(), sessionEntry.getKey(), tenantCtx),
				data,
				tenantCtx);
		}
		
		// A prompt=none request that cannot skip consent fails with consent_required; callers
		// redirect this error to the client through withClientInfo.
		if (PromptResolver.isPromptNone(authzRequest)) {
			throw new GeneralException("Consent required", new ErrorObject("consent_required", "Consent required", 302));
		}
		
		// A fresh ID; the consent must be submitted to this ID.
		final SID sid = generateSessionID();
		
		// The claims to consent to are copied into new sets, and a NONE record is stored as null,
		// so the consent session holds only what the prompt offered.
		final ConsentSession consentSession = new ConsentSession(
			tenantCtx.getIssuer(),
			tenantCtx.getTenantID(),
			authzRequest,
			null,
			sessionEntry.getKey(),
			session.getSubjectAuthentication(),
			new HashSet<>(claimsRequest.getClaimsInIDToken()),
			new HashSet<>(claimsRequest.getClaimsInUserInfo()),
			consentRecord.isNone() ? null : consentRecord,
			data);
		
		// Stored for the same lifetime as authentication sessions.
		sessionStore.putConsentSession(sid, consentSession, sessionLifetime(tenantCtx));
		
		ProviderLoggers.AUTHZ.debug("[OP2165]{} Consent prompt: sid={}", LogUtils.log(tenantCtx), sid);
		
		// The prompt is built from the stored session, the same way get rebuilds it later.
		return composeConsentPrompt(sid, consentSession, clientInfo, sessionEntry, data, tenantCtx);
	}
	
	
	/**
	 * Stores the authorisation and issues the security objects that the
	 * response type calls for.
	 */
	private OIDCSecurityObjects issue(final AuthorizationRequest authzRequest,
					  final OIDCClientInformation clientInfo,
					  final Authorization authz,
					  final Map.Entry<SID, SubjectSession> sessionEntry,
					  final SubjectAuthentication subjectAuth,
					  final @Nullable Subject impersonatedSubject,
					  final long idTokenLifetime,
					  final Set<String> claimsInIDToken,
					  final @Nullable JSONObject presetIDTokenClaims,
					  final @Nullable JSONObject claimsData,
					  final TenantContext tenantCtx)
		throws GeneralException {
		
		// The response type decides which of code, access token and ID token are created.
		final ResponseType rt = authzRequest.getResponseType();
		// An ID token is only made when the request is an OpenID authentication request and its
		// scope contains openid; otherwise authRequest stays null and no ID token is built.
		final boolean openID = authzRequest instanceof AuthenticationRequest &&
			authzRequest.getScope() != null && authzRequest.getScope().contains(OIDCScopeValue.OPENID);
		final AuthenticationRequest authRequest = openID ? (AuthenticationRequest) authzRequest : null;
		
		// The authorisation is tied to the subject session through the first part of the
		// HMAC-protected session ID.
		authz.setSubjectSIDKey(IdentifierWithHMAC.parseUnchecked(sessionEntry.getKey().getValue())[0]);
		
		AuthorizationCode code = null;
		AccessToken accessToken = null;
		JWT idToken = null;
		
		try {
			// In the code flow the ID token for the token endpoint is prepared before the code is
			// stored, so it is saved with the authorisation.
			if (rt.contains(ResponseType.Value.CODE)) {
				// Native apps get only the claims spec, which the token endpoint turns into an ID
				// token, as the comment below says; other OpenID clients get a serialised ID token
				// now.
				if (openID && ApplicationType.NATIVE.equals(clientInfo.getOIDCMetadata().getApplicationType())) {
					// Native app: the ID token is created at the token endpoint, where native SSO
					// adds its device secret hash
					authz.setIDTokenClaimsSpec(createIDTokenClaimsSpec(clientInfo, sessionEntry, subjectAuth, impersonatedSubject, idTokenLifetime,
						authRequest, null, null, claimsInIDToken, presetIDTokenClaims, claimsData, authz.getScope(), tenantCtx));
				} else if (openID) {
					// The ID token for the token endpoint, created now
					authz.setIDTokenString(createIDToken(clientInfo, sessionEntry, subjectAuth, impersonatedSubject, idTokenLifetime,
						authRequest, null, null, claimsInIDToken, presetIDTokenClaims, claimsData, authz.getScope(), tenantCtx).serialize());
				}
				// Stores the authorisation and returns the code that goes to the client.
				code = authzStore.putAndGetCode(authz, tenantCtx);
			} else if (authz.isLongLived()) {
				// Without a code, the authorisation is still stored when it is long-lived.
				authzStore.put(authz, tenantCtx);
			}
			
			// For response types with token, the access token is issued now and returned in the
			// front channel.
			if (rt.contains(ResponseType.Value.TOKEN)) {
				// The token is bound to the DPoP key thumbprint of the request, if any, and the
				// encoder gets the subject session through a supplier.
				Tokens tokens = authzStore.putAndGetTokens(
					authz,
					new TokenBinding(null, authzRequest.getDPoPJWKThumbprintConfirmation(), false),
					new TokenEncoderSPIContext(clientInfo, () -> sessionEntry.getValue(), idTokenFactory.getAdvancedClaimsSource()),
					tenantCtx);
				accessToken = tokens.getAccessToken();
			}
			
			// The front-channel ID token is made after the code and access token, so both can be
			// passed into its claims spec; for "code id_token token" all three are created in this
			// order.
			if (openID && rt.contains(OIDCResponseTypeValue.ID_TOKEN)) {
				idToken = createIDToken(clientInfo, sessionEntry, subjectAuth, impersonatedSubject, idTokenLifetime,
					authRequest, code, accessToken, claimsInIDToken, presetIDTokenClaims, claimsData, authz.getScope(), tenantCtx);
			}
		} catch (com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException e) {
			// A client metadata conflict becomes a server_error with a short description, keeping
			// the original as the cause.
			throw new GeneralException(e.getMessage(), OAuth2Error.SERVER_ERROR.setDescription("Client metadata conflict"), e);
		}
		
		// Members not called for by the response type stay null.
		return new OIDCSecurityObjects(code, idToken, accessToken);
	}
	
	
	/**
	 * Creates an ID token.
	 */
	private JWT createIDToken(final OIDCClientInformation clientInfo,
				  final Map.Entry<SID, SubjectSession> sessionEntry,
				  final SubjectAuthentication subjectAuth,
				  final @Nullable Subject impersonatedSubject,
				  final long idTokenLifetime,
				  final AuthenticationRequest authRequest,
				  final @Nullable AuthorizationCode code,
				  final @Nullable AccessToken accessToken,
				  final Set<String> claimsInIDToken,
				  final @Nullable JSONObject presetIDTokenClaims,
				  final @Nullable JSONObject claimsData,
				  final @Nullable Scope consentedScope,
				  final TenantContext tenantCtx)
		throws com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException {
		
		// The spec gathers session, authentication, request and consent details; the claims set is
		// built from it next.
		var spec = createIDTokenClaimsSpec(clientInfo, sessionEntry, subjectAuth, impersonatedSubject, idTokenLifetime,
			authRequest, code, accessToken, claimsInIDToken, presetIDTokenClaims, claimsData, consentedScope, tenantCtx);
		
		// The session ID and session are passed as suppliers, so the factory reads them only when
		// it needs them.
		IDTokenClaimsSet claimsSet = idTokenFactory.createIDTokenClaimsSet(
			clientInfo,
			spec,
			sessionEntry::getKey,
			sessionEntry::getValue,
			consentedScope,
			tenantCtx);
		
		// An impersonated subject, when present, becomes the token's subject in place of the
		// authenticated one.
		return idTokenFactory.createIDToken(
			claimsSet,
			impersonatedSubject != null ? impersonatedSubject : subjectAuth.getSubject(),
			clientInfo,
			tenantCtx);
	}
	
	
	/**
	 * Creates an ID token claims spec.
	 */
	private IDTokenClaimsSpec createIDTokenClaimsSpec(final OIDCClientInformation clientInfo,
							  final Map.Entry<SID, SubjectSession> sessionEntry,
							  final SubjectAuthentication subjectAuth,
							  final @Nullable Subject impersonatedSubject,
							  final long idTokenLifetime,
							  final AuthenticationRequest authRequest,
							  final @Nullable AuthorizationCode code,
							  final @Nullable AccessToken accessToken,
							  final Set<String> claimsInIDToken,
							  final @Nullable JSONObject presetIDTokenClaims,
							  final @Nullable JSONObject claimsData,
							  final @Nullable Scope consentedScope,
							  final TenantContext tenantCtx)
		throws com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException {
		
		// auth_time inclusion and the web session bootstrap claim are decided here from the
		// request and consented scope; an empty claim set is passed as null.
		return idTokenFactory.createIDTokenClaimsSpec(
			clientInfo,
			sessionEntry.getKey(),
			subjectAuth,
			impersonatedSubject,
			idTokenLifetime,
			AuthenticationTimeRequestResolver.includeAuthTime(authRequest),
			WebSessionBootstrapIDTokenClaim.isRequired(consentedScope, tenantCtx),
			authRequest.getState(),
			authRequest.getNonce(),
			code,
			accessToken,
			claimsInIDToken.isEmpty() ? null : claimsInIDToken,
			authRequest.getClaimsLocales(),
			presetIDTokenClaims,
			claimsData,
			tenantCtx);
	}
}
