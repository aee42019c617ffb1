package com.nimbusds.openid.connect.provider.logout.channel.back;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.openid.connect.provider.config.IssuerAliasMode;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.sdk.BackChannelLogoutRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.events.SessionEndedEvent;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEvent;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

/**
 * Logout token generator and dispatcher.
 */
public class LogoutTokenDispatcher
	implements SessionEndedEventListener, SessionExpiredEventListener, HTTPClient.Callback {


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;


	/**
	 * The logout token factory.
	 */
	private final LogoutTokenFactory logoutTokenFactory;


	/**
	 * The HTTP client for sending back-channel logout requests.
	 */
	private final HTTPClient httpClient;


	/**
	 * Creates a new logout token dispatcher.
	 *
	 * @param config           The back-channel logout configuration.
	 *                         Must not be {@code null}.
	 * @param tenantResolver   The tenant resolver. Must not be
	 *                         {@code null}.
	 * @param opMetadataFactory The OP metadata factory. Must not be
	 *                         {@code null}.
	 * @param clientRegistry   The client registry. Must not be
	 *                         {@code null}.
	 * @param jwtFacility      The JWT facility. Must not be
	 *                         {@code null}.
	 */
	public LogoutTokenDispatcher(final BackChannelLogoutConfiguration config,
				     final TenantResolver tenantResolver,
				     final ProviderMetadataFactory opMetadataFactory,
				     final ReadOnlyClientRegistry clientRegistry,
				     final JWTFacility jwtFacility) {
		
		// The HTTP client is built once from this configuration; per-tenant configuration only
		// affects token typing.
		this(
			tenantResolver,
			opMetadataFactory,
			clientRegistry,
			jwtFacility,
			new AsyncHTTPClient(
				config.httpConnectTimeout,
				config.httpReadTimeout,
				config.deliveryRetries,
				config.retryDelay
			)
		);
	}


	/**
	 * Creates a new logout token dispatcher with a custom HTTP client.
	 *
	 * @param tenantResolver   The tenant resolver. Must not be
	 *                         {@code null}.
	 * @param opMetadataFactory The OP metadata factory. Must not be
	 *                         {@code null}.
	 * @param clientRegistry   The client registry. Must not be
	 *                         {@code null}.
	 * @param jwtFacility      The JWT facility. Must not be
	 *                         {@code null}.
	 * @param httpClient       The custom HTTP client. Must not be
	 *                         {@code null}.
	 */
	public LogoutTokenDispatcher(final TenantResolver tenantResolver,
				     final ProviderMetadataFactory opMetadataFactory,
				     final ReadOnlyClientRegistry clientRegistry,
				     final JWTFacility jwtFacility,
				     final HTTPClient httpClient) {
		this.tenantResolver = Objects.requireNonNull(tenantResolver);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.logoutTokenFactory = new LogoutTokenFactory(opMetadataFactory, jwtFacility);
		this.httpClient = Objects.requireNonNull(httpClient);
	}


	@Override
	public void notify(final SessionEndedEvent sessionEndedEvent) {

		// Without the session there are no relying parties to notify, so the event is dropped.
		if (sessionEndedEvent.getSession() == null) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2780]{} Missing session object in subject session ended event: sid_key={}", LogUtils.log(sessionEndedEvent.getTenantID()), sessionEndedEvent.getSIDKey());
			return;
		}

		TenantContext tenantCtx;

		try {
			// Ended events carry an issuer for tenant resolution, whereas expired events resolve
			// by tenant ID alone.
			tenantCtx = tenantResolver.resolveTenantContext(sessionEndedEvent.getIssuer(), sessionEndedEvent.getTenantID());
		} catch (TenantUnavailableException e) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2781]{} Received subject session ended event for invalid tenant", LogUtils.log(sessionEndedEvent.getTenantID()));
			return;
		}

		dispatchEvent(sessionEndedEvent.getSIDKey(), sessionEndedEvent.getSession(), tenantCtx);
	}


	@Override
	public void notify(final SessionExpiredEvent sessionExpiredEvent) {

		if (sessionExpiredEvent.getSession() == null) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2790]{} Missing session object in subject session expired event: sid_key={}", LogUtils.log(sessionExpiredEvent.getTenantID()), sessionExpiredEvent.getSIDKey());
			return;
		}

		TenantContext tenantCtx;

		try {
			// Expired events resolve the tenant without an issuer, passing null.
			tenantCtx = tenantResolver.resolveTenantContext(null, sessionExpiredEvent.getTenantID());
		} catch (TenantUnavailableException e) {
			ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2791]{} Received subject session expired event for invalid tenant", LogUtils.log(sessionExpiredEvent.getTenantID()));
			return;
		}

		// With issuer aliases in persisted-grant-isolation mode, expiry triggers no notifications;
		// explicitly ended sessions still notify.
		if (tenantCtx.getIssuerAliases().areConfigured()) {
			if (IssuerAliasMode.PERSISTED_GRANT_ISOLATION.equals(Configuration.from(tenantCtx).issuerAliasMode)) {
				// Back-channel session notifications are disabled
				ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2789]{} Issuer aliasing mode {} disables back-channel logout notifications on session expiration", LogUtils.log(tenantCtx), IssuerAliasMode.PERSISTED_GRANT_ISOLATION);
				return;
			}
		}

		dispatchEvent(sessionExpiredEvent.getSIDKey(), sessionExpiredEvent.getSession(), tenantCtx);
	}


	private void dispatchEvent(final Base64URL sidKey,
				   final SubjectSession subjectSession,
				   final TenantContext tenantCtx) {

		// A failure for one relying party is logged and does not stop delivery to the others.
		for (ClientID clientID: subjectSession.getRelyingParties()) {

			try {
				dispatchToClient(sidKey, subjectSession, tenantCtx, clientID);
			} catch (RuntimeException e) {
				// Catch all, next relying party
				ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2792]{} Couldn't dispatch logout token: client_id={} error={}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientID), e);
			}
		}
	}


	private void dispatchToClient(final Base64URL sidKey,
				      final SubjectSession subjectSession,
				      final TenantContext tenantCtx,
				      final ClientID clientID) {

		// A null result means the client is no longer registered and is skipped quietly.
		OIDCClientInformation clientInfo = clientRegistry.getClient(clientID, tenantCtx);

		if (clientInfo == null) {
			// The client may have been deleted during the SSO session
			ProviderLoggers.BACK_CHANNEL_LOGOUT.debug("[OP2782]{} Client deleted during subject session: client_id={}", LogUtils.log(tenantCtx), LogSanitizer.sanitize(clientID));
			return;
		}

		final Map.Entry<URI, JWT> logoutTokenSpec =
			logoutTokenFactory.createLogoutToken(subjectSession.getSubject(), sidKey, clientInfo, tenantCtx);

		// The factory has already logged any minting failure, and a missing logout URI needs no
		// log.
		if (logoutTokenSpec == null) {
			return; // logout callback not set or failed to create logout token
		}

		// Delivery is asynchronous; this dispatcher itself receives the outcome through its
		// Callback methods.
		httpClient.dispatch(
			new BackChannelLogoutRequest(
				logoutTokenSpec.getKey(),
				logoutTokenSpec.getValue()
			),
			tenantCtx.getTenantID(),
			clientID,
			this
		);
	}


	@Override
	public void on200Success(final TID tid, final ClientID rp, final String url) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2784]{} Logout token delivered: client_id={} url={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), url);
	}


	@Override
	public void on501LogoutFailed(final TID tid, final ClientID rp, final String url) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2785]{} Logout failed (status 501): client_id={} url={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), url);
	}


	@Override
	public void on504DownstreamLogoutFailed(final TID tid, final ClientID rp, final String url) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2786]{} Downstream logout failed (status 504): client_id={} url={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), url);
	}


	@Override
	public void onOtherHTTPStatus(final int httpStatus, final TID tid, final ClientID rp, final String url) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.info("[OP2787]{} Logout delivery error: http_status={} client_id={} url={}", LogUtils.log(tid), httpStatus, LogSanitizer.sanitize(rp), url);
	}


	@Override
	public void onException(final Throwable e, final TID tid, final ClientID rp, final String url) {
		ProviderLoggers.BACK_CHANNEL_LOGOUT.error("[OP2788]{} Couldn't deliver logout token: client_id={} url={} error={}", LogUtils.log(tid), LogSanitizer.sanitize(rp), url, e);
	}


	@Override
	public void onRetry(final Throwable e,
			    final TID tid,
			    final ClientID rp,
			    final String url,
			    final int retryNumber,
			    final int maxRetries,
			    final long retryDelayMs) {
		// Only the exception message is logged on retry, unlike the final failure, which logs the
		// full exception.
		ProviderLoggers.BACK_CHANNEL_LOGOUT.warn("[OP2793]{} Retrying logout token delivery after HTTP client error: retry={}/{} delay={}ms client_id={} url={} error={}", LogUtils.log(tid), retryNumber, maxRetries, retryDelayMs, LogSanitizer.sanitize(rp), url, e.getMessage());
	}


	/**
	 * Shuts down the logout token dispatcher.
	 */
	public void shutdown() {
		// Delegates to the HTTP client; the default interface implementation does nothing.
		httpClient.shutdown();
	}
}
