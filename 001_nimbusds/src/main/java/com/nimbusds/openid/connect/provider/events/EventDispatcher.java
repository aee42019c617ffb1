package com.nimbusds.openid.connect.provider.events;

import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.AccessTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.EventContext;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEvent;
import com.nimbusds.openid.connect.provider.spi.events.IDTokenIssueEventListener;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEvent;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEventListener;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Event dispatcher.
 */
@ThreadSafe
public class EventDispatcher implements IDTokenIssueEventListener, AccessTokenIssueEventListener, SubjectAuthAndConsentEventListener {
	
	
	/**
	 * The ID token issue event listeners, initially empty.
	 */
	private final List<IDTokenIssueEventListener> idTokenIssueEventListeners = new ArrayList<>();


	/**
	 * The access token issue event listeners, initially empty.
	 */
	private final List<AccessTokenIssueEventListener> accessTokenIssueEventListeners = new ArrayList<>();


	/**
	 * The subject authentication and consent event listeners, 
	 * initially empty.
	 */
	private final List<SubjectAuthAndConsentEventListener> subjectAuthAndConsentEventListeners = new ArrayList<>();


	/**
	 * Loads the event listener provider SPIs from the specified
	 *  initialisation context.
	 *
	 * @param spiInitContext The initialisation context. Must not be
	 *                       {@code null}.
	 */
	private void loadSPIs(final InitContext spiInitContext) {

		// Listener lists are filled only here, during construction, and are never changed
		// afterwards. That is what lets later reads and iteration go unsynchronised. Each call
		// appends in the order the loader returns them.
		idTokenIssueEventListeners.addAll(
			ExtendedServiceLoaderUtility.loadMultiple(
				IDTokenIssueEventListener.class,
				spiInitContext,
				"OP0211"
			)
		);

		accessTokenIssueEventListeners.addAll(
			ExtendedServiceLoaderUtility.loadMultiple(
				AccessTokenIssueEventListener.class,
				spiInitContext,
				"OP0213"
			)
		);

		subjectAuthAndConsentEventListeners.addAll(
			ExtendedServiceLoaderUtility.loadMultiple(
				SubjectAuthAndConsentEventListener.class,
				spiInitContext,
				"OP0215"
			)
		);
	}


	/**
	 * Creates a new event dispatcher. Any configured event listener 
	 * providers will be loaded.
	 *
	 * @param spiInitContext The initialisation context. Must not be
	 *                       {@code null}.
	 */
	public EventDispatcher(final InitContext spiInitContext) {
		
		loadSPIs(spiInitContext);
		
	
		// The total counts loaded listeners, including ones whose isEnabled() may be false.
		int sumListeners = accessTokenIssueEventListeners.size() +
			       idTokenIssueEventListeners.size() +
			       subjectAuthAndConsentEventListeners.size();
		
		ProviderLoggers.MAIN.info("[OP0214] Created event dispatcher with {} listeners in total", sumListeners);
	}
	
	
	/**
	 * Creates the context of an event involving the specified client,
	 * with a JWT signer with the current key of the tenant.
	 *
	 * @param clientInfo The client information. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The event context.
	 */
	public static EventContext createEventContext(final OIDCClientInformation clientInfo, final TenantContext tenantCtx) {

		return new EventContext() {

			@Override
			public Issuer getIssuer() {
				return tenantCtx.getIssuer();
			}

			@Override
			public OIDCClientInformation getOIDCClientInformation() {
				return clientInfo;
			}

			@Override
			public JWTSigner getJWTSigner() {
				return new ConfiguredJWTSigner(tenantCtx);
			}
		};
	}


	/**
	 * True if at least one listener of any kind is enabled. This lets callers skip building events
	 * when nobody would receive them. Returns false when no listeners were loaded.
	 */
	@Override
	public boolean isEnabled() {

		for (IDTokenIssueEventListener listener: idTokenIssueEventListeners) {

			if (listener.isEnabled()) {
				return true;
			}
		}

		for (AccessTokenIssueEventListener listener : accessTokenIssueEventListeners) {

			if (listener.isEnabled()) {
				return true;
			}
		}

		for (SubjectAuthAndConsentEventListener listener : subjectAuthAndConsentEventListeners) {

			if (listener.isEnabled()) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Returns an immutable list of the configured ID token issue event
	 * listeners.
	 *
	 * @return The event listeners.
	 */
	public List<IDTokenIssueEventListener> getIDTokenIssueEventListeners() {
		// This is a read-only view of the live list, not a copy. Because the list is never
		// modified after construction, the view is stable.
		return Collections.unmodifiableList(idTokenIssueEventListeners);
	}


	/**
	 * Returns an immutable list of the configured access token issue
	 * event listeners.
	 *
	 * @return The event listeners.
	 */
	public List<AccessTokenIssueEventListener> getAccessTokenIssueEventListeners() {
		return Collections.unmodifiableList(accessTokenIssueEventListeners);
	}


	/**
	 * Returns an immutable list of the configured subject
	 * authentication and consent event listeners.
	 *
	 * @return The event listeners.
	 */
	public List<SubjectAuthAndConsentEventListener> getSubjectAuthAndConsentEventListeners() {
		return Collections.unmodifiableList(subjectAuthAndConsentEventListeners);
	}


	@Override
	public void idTokenIssued(final IDTokenIssueEvent event,
				  final EventContext eventContext) {
		
		// Listeners run synchronously on the caller's thread, in load order. isEnabled() is
		// checked on every event, so a listener can switch itself on or off at runtime. An
		// exception from one listener stops the rest from running and propagates to the caller.
		idTokenIssueEventListeners.forEach(
			listener -> {
				if (listener.isEnabled()) {
					listener.idTokenIssued(event, eventContext);
				}
			}
		);
	}


	@Override
	public void accessTokenIssued(final AccessTokenIssueEvent event,
				      final EventContext eventContext) {

		accessTokenIssueEventListeners.forEach(
			listener -> {
				if (listener.isEnabled()) {
					listener.accessTokenIssued(event, eventContext);
				}
			}
		);
	}


	@Override
	public void subjectAuthenticatedAndConsented(final SubjectAuthAndConsentEvent event,
						     final EventContext eventContext) {

		subjectAuthAndConsentEventListeners.forEach(
			listener -> {
				if (listener.isEnabled()) {
					listener.subjectAuthenticatedAndConsented(event, eventContext);
				}
			}
		);
	}


	@Override
	public void shutdown() {

		// Each shutdown is guarded on its own, so one failing listener does not stop the others
		// from shutting down. Failures are only logged, at info level, and never rethrown.
		accessTokenIssueEventListeners.forEach(
			listener -> {
				try {
					listener.shutdown();
				} catch (Exception e) {
					ProviderLoggers.MAIN.info("[OP0216] Event dispatcher shutdown exception: ", e);
				}
			}
		);

		idTokenIssueEventListeners.forEach(
			listener -> {
				try {
					listener.shutdown();
				} catch (Exception e) {
					ProviderLoggers.MAIN.info("[OP0217] Event dispatcher shutdown exception: ", e);
				}
			}
		);

		subjectAuthAndConsentEventListeners.forEach(
			listener -> {
				try {
					listener.shutdown();
				} catch (Exception e) {
					ProviderLoggers.MAIN.info("[OP0218] Event dispatcher shutdown exception: ", e);
				}
			}
		);
	}
}
