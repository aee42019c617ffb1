package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.InternalClientDeletion;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reaps expired OpenID Connect Federation client registrations.
 */
public class FederationClientReaper {


	/**
	 * The timer thread name.
	 */
	static final String THREAD_NAME = "expired-federation-client-reaper-timer";


	/**
	 * The OpenID Connect Federation client registration index.
	 */
	private final FederationClientIndex clientIndex;


	/**
	 * The internal client deletion.
	 */
	private final InternalClientDeletion clientDeletion;


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The periodic timer that triggers the reaping.
	 */
	private final Timer periodicTimer;


	/**
	 * Creates a new OpenID Connect Federation client reaper.
	 *
	 * @param clientIndex    The OpenID Connect Federation client
	 *                       registration index. Must not be {@code null}.
	 * @param clientDeletion The client deletion. Must not be {@code null}.
	 * @param tenantResolver The tenant resolver. Must not be {@code null}.
	 */
	public FederationClientReaper(final FederationClientIndex clientIndex,
				      final InternalClientDeletion clientDeletion,
				      final TenantResolver tenantResolver) {

		assert clientIndex != null;
		this.clientIndex = clientIndex;
		assert clientDeletion != null;
		this.clientDeletion = clientDeletion;
		assert tenantResolver != null;
		this.tenantResolver = tenantResolver;

		// Kept so the anonymous timer task can call back into this reaper.
		FederationClientReaper that = this;

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				that.reapExpired();
			}
		};

		// Daemon thread, so a pending reap doesn't keep the JVM from exiting.
		periodicTimer = new Timer(THREAD_NAME, true);

		long intervalMs = 1000L * 60 * 5; // 5 min

		// The first run comes one interval after construction, then every 5 minutes; a reap that
		// starts late isn't made up for.
		periodicTimer.schedule(timerTask, intervalMs, intervalMs);

		ProviderLoggers.FED_REGISTRATION.info("[OP8042] Started periodic task for reaping expired federation client registrations");
	}


	/**
	 * Triggers the reaping of expired OpenID Connect Federation client
	 * registrations.
	 *
	 * @return The number of expired and deleted clients.
	 */
	public int reapExpired() {

		// An atomic counter because the lambda can't assign a local; it's bumped only for
		// successful deletions.
		AtomicInteger numDeleted = new AtomicInteger();

		clientIndex.expire((tid, federationClient) -> {

			// we need to add tenant context to allow deletion
			TenantContext tenantCtx;
			try {
				// A null TID is passed through as a null tenant value, for single-tenant setups.
				tenantCtx = tenantResolver.resolveTenantContext(null, tid != null ? tid.getValue() : null);
			} catch (TenantUnavailableException e) {
				ProviderLoggers.FED_REGISTRATION.error("[OP8040]{} Tenant no longer available: {}",
					LogUtils.log(tid), e.getMessage());
				// The client is still dropped from the index by expire even when its tenant can't
				// be resolved, so it's never retried.
				return;
			}

			// Deletion goes by the effective client ID, and only successful deletions count
			// towards the returned total.
			boolean deleted = clientDeletion.delete(federationClient.getEffectiveClientID(), tenantCtx);

			if (deleted) {
				numDeleted.incrementAndGet();
			}
		});

		if (numDeleted.get() > 0) {
			ProviderLoggers.FED_REGISTRATION.info("[OP8041] Reaped {} expired federation clients", numDeleted.get());
		}

		return numDeleted.get();
	}


	/**
	 * Shuts down this reaper.
	 */
	public void shutdown() {

		periodicTimer.cancel();
	}
}
