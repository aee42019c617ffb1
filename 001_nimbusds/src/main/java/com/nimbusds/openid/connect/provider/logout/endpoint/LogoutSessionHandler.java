package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.TypedMessage;
import com.nimbusds.openid.connect.provider.idtoken.HintedSubject;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenHintValidator;
import com.nimbusds.openid.connect.provider.idtoken.OIDCClientInformationSupplier;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutConfirmation;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutSessionStartRequest;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.out.ErrorMessage;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.out.FinalResponse;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.out.LogoutPrompt;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Logout session handler, the logic behind the logout session web API
 * (OpenID Connect RP-Initiated Logout 1.0, Front-Channel Logout 1.0):
 *
 * <ol>
 *     <li>{@link #onStart}: Receives the query string of a logout
 *         (end-session) request and the subject session of the browser.
 *         Validates the ID token hint, client ID and post-logout
 *         redirection URI. With a subject session a logout session is
 *         stored, keyed by the subject session identifier, and a
 *         {@link LogoutPrompt} returned for the end-user to confirm.
 *         Without one a {@link FinalResponse} is returned straight away.
 *     <li>{@link #onConfirmation}: Ends the subject session if the
 *         end-user confirmed the logout, which also triggers the
 *         back-channel logout notifications, and returns a
 *         {@link FinalResponse} with the post-logout redirection URI and
 *         the front-channel logout URIs of the relying parties of the
 *         session.
 * </ol>
 *
 * <p>The logout sessions are kept in the Infinispan cache
 * {@link #CACHE_NAME} for the configured session lifetime. If the cache
 * isn't configured in the Infinispan configuration a local cache is
 * defined.
 */
@ThreadSafe
public class LogoutSessionHandler {
	
	
	/**
	 * The Infinispan cache name for the logout sessions.
	 */
	public static final String CACHE_NAME = "op.logoutSessionMap";
	
	
	/**
	 * The logout sessions, tenant-aware subject SID key to logout session
	 * JSON object string.
	 */
	private final Cache<String, String> logoutSessions;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The ID token hint validator.
	 */
	private final IDTokenHintValidator idTokenHintValidator;
	
	
	/**
	 * Creates a new logout session handler.
	 *
	 * @param cacheManager         The Infinispan cache manager. Must not
	 *                             be {@code null}.
	 * @param sessionStore         The subject session store. Must not be
	 *                             {@code null}.
	 * @param clientRegistry       The client registry. Must not be
	 *                             {@code null}.
	 * @param idTokenHintValidator The ID token hint validator. Must not
	 *                             be {@code null}.
	 */
	public LogoutSessionHandler(final EmbeddedCacheManager cacheManager,
				    final SubjectSessionStore sessionStore,
				    final ReadOnlyClientRegistry clientRegistry,
				    final IDTokenHintValidator idTokenHintValidator) {
		
		// A cache configuration that already exists takes precedence; the default is defined only
		// when none exists.
		if (cacheManager.getCacheConfiguration(CACHE_NAME) == null) {
			// Entry lifetimes are set on each put
			cacheManager.defineConfiguration(CACHE_NAME, new ConfigurationBuilder().build());
			ProviderLoggers.MAIN.warn("[OP2761] No Infinispan configuration for {}, defined a local cache", CACHE_NAME);
		}
		
		logoutSessions = cacheManager.getCache(CACHE_NAME);
		
		this.sessionStore = Objects.requireNonNull(sessionStore);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.idTokenHintValidator = Objects.requireNonNull(idTokenHintValidator);
	}
	
	
	/**
	 * Composes the cache key for the logout session of the specified
	 * subject session.
	 *
	 * @param sid       The subject session identifier. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cache key.
	 */
	private static String composeKey(final SID sid, final TenantContext tenantCtx) {
		
		// The tenant prefix keeps equal SIDs of different tenants apart, e.g. tenant "t1" with SID
		// "abc" gives "t1:abc", and no tenant gives "abc".
		return tenantCtx.getTenantID() != null ? tenantCtx.getTenantID() + ":" + sid.getValue() : sid.getValue();
	}
	
	
	/**
	 * The parsed parameters of a logout (end-session) request (OpenID
	 * Connect RP-Initiated Logout 1.0, section 2).
	 *
	 * @param idTokenHint           The ID token hint, {@code null} if
	 *                              none.
	 * @param logoutHint            The logout hint, {@code null} if none.
	 * @param clientID              The client ID, {@code null} if none.
	 * @param postLogoutRedirectURI The post-logout redirection URI,
	 *                              {@code null} if none.
	 * @param state                 The state, {@code null} if none.
	 * @param uiLocales             The UI locales, {@code null} if none.
	 */
	private record EndSessionParams(@Nullable JWT idTokenHint,
					@Nullable String logoutHint,
					@Nullable ClientID clientID,
					@Nullable URI postLogoutRedirectURI,
					@Nullable State state,
					@Nullable List<LangTag> uiLocales) {
		
		
		/**
		 * Parses the parameters of a logout request query string.
		 *
		 * @param queryString The query string. Must not be
		 *                    {@code null}.
		 *
		 * @return The parameters.
		 *
		 * @throws GeneralException If a parameter is invalid.
		 */
		static EndSessionParams parse(final String queryString)
			throws GeneralException {
			
			Map<String, List<String>> params = URLUtils.parseParameters(queryString);
			
			JWT idTokenHint = null;
			String v = first(params, "id_token_hint");
			if (v != null) {
				try {
					idTokenHint = JWTParser.parse(v);
				} catch (ParseException e) {
					throw new GeneralException("Invalid id_token_hint: " + e.getMessage());
				}
			}
			
			String logoutHint = first(params, "logout_hint");
			
			v = first(params, "client_id");
			ClientID clientID = v != null ? new ClientID(v) : null;
			
			URI postLogoutRedirectURI = null;
			v = first(params, "post_logout_redirect_uri");
			if (v != null) {
				try {
					postLogoutRedirectURI = new URI(v);
				} catch (URISyntaxException e) {
					throw new GeneralException("Invalid post_logout_redirect_uri: " + e.getMessage());
				}
			}
			
			v = first(params, "state");
			State state = v != null ? new State(v) : null;
			
			List<LangTag> uiLocales = null;
			v = first(params, "ui_locales");
			if (v != null) {
				try {
					// The value is space-separated. Runs of whitespace are split after trimming,
					// e.g. " en  fr-CA" gives [en, fr-CA].
					uiLocales = LangTagUtils.parseLangTagList(Arrays.asList(v.trim().split("\\s+")));
				} catch (LangTagException e) {
					throw new GeneralException("Invalid ui_locales: " + e.getMessage());
				}
			}
			
			return new EndSessionParams(idTokenHint, logoutHint, clientID, postLogoutRedirectURI, state, uiLocales);
		}
		
		
		/**
		 * Returns the first non-blank value of a parameter.
		 */
		private static @Nullable String first(final Map<String, List<String>> params, final String name) {
			
			List<String> values = params.get(name);
			// Only the first value counts, and a blank one is treated as absent, so "client_id="
			// is the same as no client_id.
			if (values == null || values.isEmpty() || values.get(0) == null || values.get(0).isBlank()) {
				return null;
			}
			return values.get(0);
		}
	}
	
	
	/**
	 * Handles a logout session start request.
	 *
	 * @param request   The logout session start request. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return A {@link LogoutPrompt}, a {@link FinalResponse} if there is
	 *         no subject session to log out, or an {@link ErrorMessage}.
	 */
	public TypedMessage onStart(final LogoutSessionStartRequest request, final TenantContext tenantCtx) {
		
		final EndSessionParams params;
		try {
			params = EndSessionParams.parse(request.getURIQueryString());
		} catch (GeneralException e) {
			ProviderLoggers.LOGOUT.info("[OP2762]{} Invalid logout request: {}", LogUtils.log(tenantCtx), e.getMessage());
			return ErrorMessage.INVALID_REQUEST;
		}
		
		// Resolve the client, from the ID token hint and / or the client_id
		OIDCClientInformation clientInfo = null;
		HintedSubject hintedSubject = null;
		
		// An unknown client_id is rejected even when an ID token hint is present and valid.
		if (params.clientID() != null) {
			clientInfo = clientRegistry.getClient(params.clientID(), tenantCtx);
			if (clientInfo == null) {
				ProviderLoggers.LOGOUT.info("[OP2763]{} Logout request with invalid client_id: {}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(params.clientID()));
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID.withUILocales(params.uiLocales());
			}
		}
		
		if (params.idTokenHint() != null) {
			
			final OIDCClientInformationSupplier clientInfoSupplier;
			// With a client_id, the hint is validated against that registered client; otherwise
			// the client is resolved through the hint.
			if (clientInfo != null) {
				final OIDCClientInformation registered = clientInfo;
				clientInfoSupplier = () -> registered;
			} else {
				clientInfoSupplier = new IDTokenBasedOIDCClientInformationSupplier(clientRegistry);
			}
			
			try {
				hintedSubject = idTokenHintValidator.validateIDTokenHint(params.idTokenHint(), clientInfoSupplier, tenantCtx);
			} catch (BadJWTException | ClientMetadataConflictException | GeneralException e) {
				ProviderLoggers.LOGOUT.info("[OP2763]{} Logout request with invalid id_token_hint: {}", LogUtils.log(tenantCtx), e.getMessage());
				return ErrorMessage.INVALID_ID_TOKEN_HINT_OR_CLIENT_ID.withUILocales(params.uiLocales());
			}
			
			// The client is read from the supplier only after the hint has passed validation.
			clientInfo = clientInfoSupplier.get();
		}
		
		// Validate the post-logout redirection URI
		URI postLogoutRedirectURI = params.postLogoutRedirectURI();
		
		if (postLogoutRedirectURI != null) {
			
			// A redirection can only be checked against a client's registered URIs, so without a
			// resolved client it is refused.
			if (clientInfo == null) {
				ProviderLoggers.LOGOUT.info("[OP2764]{} Post-logout redirection without id_token_hint or client_id: {}", LogUtils.log(tenantCtx), postLogoutRedirectURI);
				return ErrorMessage.POST_LOGOUT_REQUIRES_ID_TOKEN_HINT.withUILocales(params.uiLocales());
			}
			
			Set<URI> registered = clientInfo.getOIDCMetadata().getPostLogoutRedirectionURIs();
			
			// Exact URI equality is required, and a client with no registered URIs accepts none.
			if (registered == null || ! registered.contains(postLogoutRedirectURI)) {
				ProviderLoggers.LOGOUT.info("[OP2764]{} Post-logout redirection URI not registered for client {}: {}", LogUtils.log(tenantCtx), clientInfo.getID(), postLogoutRedirectURI);
				return ErrorMessage.POST_LOGOUT_REDIRECT_URI_NOT_REGISTERED.withUILocales(params.uiLocales());
			}
		}
		
		// Get the subject session
		final SID sid = request.getSubjectSID();
		// Without a SID there is no session lookup, and the request goes on as if there were no
		// session.
		final SubjectSession subjectSession = sid != null ? sessionStore.get(sid, tenantCtx) : null;
		
		// No logout session is stored here, so no confirmation follows; the false flag reports
		// that nothing was logged out.
		if (subjectSession == null) {
			// Nothing to log out, but the client may still be redirected
			ProviderLoggers.LOGOUT.debug("[OP2765]{} No subject session to log out", LogUtils.log(tenantCtx));
			return new FinalResponse(false, params.uiLocales(), postLogoutRedirectURI, params.state(), null);
		}
		
		// This is checked only when a hint was given, so a hint for another user cannot end the
		// browser's current session. A client_id alone binds no subject.
		if (hintedSubject != null && ! subjectSession.getSubject().equals(hintedSubject.authenticated())) {
			ProviderLoggers.LOGOUT.info("[OP2766]{} The id_token_hint subject doesn't match the session subject", LogUtils.log(tenantCtx));
			return ErrorMessage.ID_TOKEN_HINT_SUB_MISMATCH.withUILocales(params.uiLocales());
		}
		
		// Store the logout session until the confirmation
		final long lifetimeMinutes = LogoutEndpointConfiguration.from(tenantCtx).sessionLifetime;
		
		// The expiration matches the cache lifespan, e.g. a 15 minute lifetime gives now + 900000
		// ms. It is kept inside the entry so that the lifetime can be checked again on
		// confirmation.
		LogoutSession logoutSession = new LogoutSession(
			sid,
			clientInfo != null ? clientInfo.getID() : null,
			postLogoutRedirectURI,
			params.state(),
			params.uiLocales(),
			new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(lifetimeMinutes)));
		
		// A new start for the same subject session overwrites any earlier unconfirmed logout
		// session.
		logoutSessions.put(composeKey(sid, tenantCtx), logoutSession.toJSONObject().toJSONString(), lifetimeMinutes, TimeUnit.MINUTES);
		
		ProviderLoggers.LOGOUT.debug("[OP2767]{} Started logout session: subject={} client_id={}",
			LogUtils.log(tenantCtx),
			subjectSession.getSubject(),
			logoutSession.getClientID());
		
		return new LogoutPrompt(
			sid,
			subjectSession,
			params.idTokenHint() != null,
			params.logoutHint(),
			clientInfo,
			params.uiLocales(),
			postLogoutRedirectURI);
	}
	
	
	/**
	 * Handles a logout confirmation for the logout session of the
	 * specified subject session.
	 *
	 * @param sid          The subject session identifier. Must not be
	 *                     {@code null}.
	 * @param confirmation The logout confirmation. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return A {@link FinalResponse}, or an {@link ErrorMessage} if
	 *         there is no logout session (expired or already confirmed).
	 */
	public TypedMessage onConfirmation(final SID sid, final LogoutConfirmation confirmation, final TenantContext tenantCtx) {
		
		// Removing rather than reading makes the confirmation one-time; a repeated confirmation
		// finds nothing and gets INVALID_REQUEST.
		String stored = logoutSessions.remove(composeKey(sid, tenantCtx));
		
		final LogoutSession logoutSession;
		try {
			// A stored entry that fails to parse is already removed at this point, so it cannot be
			// retried.
			logoutSession = stored != null ? LogoutSession.parse(JWTClaimsSet.parse(stored)) : null;
		} catch (ParseException e) {
			ProviderLoggers.LOGOUT.error("[OP2768]{} Invalid stored logout session: {}", LogUtils.log(tenantCtx), e.getMessage());
			return ErrorMessage.INVALID_REQUEST;
		}
		
		// The stored expiration is checked as well as the cache lifespan, so an entry returned
		// past its time is still refused.
		if (logoutSession == null || logoutSession.getExpiration().before(new Date())) {
			ProviderLoggers.LOGOUT.info("[OP2768]{} Logout session not found or expired", LogUtils.log(tenantCtx));
			return ErrorMessage.INVALID_REQUEST;
		}
		
		// A declined logout keeps the subject session but still completes the redirection with the
		// stored state.
		if (! confirmation.isOPLogoutRequested()) {
			ProviderLoggers.LOGOUT.debug("[OP2769]{} OP logout not confirmed, subject session kept", LogUtils.log(tenantCtx));
			return new FinalResponse(
				false,
				logoutSession.getUILocales(),
				logoutSession.getPostLogoutRedirectURI(),
				logoutSession.getState(),
				null);
		}
		
		// Ending the session notifies the back-channel logout
		// dispatcher
		SubjectSession endedSession = sessionStore.end(sid, tenantCtx);
		
		// Insertion order follows the relying parties, and identical URIs are sent once.
		Set<URI> frontChannelLogoutURIs = new LinkedHashSet<>();
		
		// When the store returns no ended session, no front-channel URIs are produced and the
		// response reports false.
		if (endedSession != null) {
			for (ClientID rp: endedSession.getRelyingParties()) {
				URI uri = composeFrontChannelLogoutURI(rp, sid, tenantCtx);
				if (uri != null) {
					frontChannelLogoutURIs.add(uri);
				}
			}
		}
		
		ProviderLoggers.LOGOUT.info("[OP2769]{} Logged out subject session: subject={} front_channel_logout_uris={}",
			LogUtils.log(tenantCtx),
			endedSession != null ? endedSession.getSubject() : null,
			frontChannelLogoutURIs.size());
		
		return new FinalResponse(
			endedSession != null,
			logoutSession.getUILocales(),
			logoutSession.getPostLogoutRedirectURI(),
			logoutSession.getState(),
			frontChannelLogoutURIs);
	}
	
	
	/**
	 * Composes the front-channel logout URI for the specified relying
	 * party, with the {@code iss} and {@code sid} query parameters if the
	 * relying party requires them (OpenID Connect Front-Channel Logout
	 * 1.0, section 2).
	 *
	 * @param clientID  The client ID of the relying party. Must not be
	 *                  {@code null}.
	 * @param sid       The subject session identifier. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The front-channel logout URI, {@code null} if the relying
	 *         party isn't registered or has none.
	 */
	private @Nullable URI composeFrontChannelLogoutURI(final ClientID clientID,
							   final SID sid,
							   final TenantContext tenantCtx) {
		
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);
		
		if (clientInfo == null || clientInfo.getOIDCMetadata().getFrontChannelLogoutURI() == null) {
			return null;
		}
		
		URI uri = clientInfo.getOIDCMetadata().getFrontChannelLogoutURI();
		
		// Relying parties that don't require the session parameters get their registered URI
		// unchanged.
		if (! clientInfo.getOIDCMetadata().requiresFrontChannelLogoutSession()) {
			return uri;
		}
		
		Map<String, List<String>> params = new LinkedHashMap<>();
		params.put("iss", List.of(tenantCtx.getIssuer().getValue()));
		// The sid value is generated from the client ID and the subject session ID.
		params.put("sid", List.of(SessionIDGenerator.generate(clientID, sid).getValue()));
		
		String s = uri.toString();
		String fragment = "";
		// The parameters must go before any fragment, so the fragment is cut off and appended
		// again afterwards.
		int hash = s.indexOf('#');
		if (hash >= 0) {
			fragment = s.substring(hash);
			s = s.substring(0, hash);
		}
		
		return URI.create(s + (uri.getRawQuery() != null ? "&" : "?") + URLUtils.serializeParameters(params) + fragment);
	}
}
