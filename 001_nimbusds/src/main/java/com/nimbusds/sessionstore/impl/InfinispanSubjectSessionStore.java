package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.Loggers;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.events.SessionEndedEvent;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEvent;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryCreated;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryExpired;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryRemoved;
import org.infinispan.notifications.cachelistener.event.CacheEntryCreatedEvent;
import org.infinispan.notifications.cachelistener.event.CacheEntryExpiredEvent;
import org.infinispan.notifications.cachelistener.event.CacheEntryRemovedEvent;

/**
 * Subject session store kept in a local Infinispan cache.
 *
 * <p>The sessions are keyed by the key part of their SID, with the tenant
 * ID in a multi-tenant deployment. The HMAC part of the SIDs is computed
 * with the {@link JWKsSpec.OP.HMAC HMAC key} of the tenant's OpenID
 * provider JWK set.
 *
 * <p>Expiration: each session carries the time of its last use. A session
 * that has reached its maximum lifetime or maximum idle time is removed
 * when next looked up; the Infinispan entries have a matching lifespan and
 * maximum idle time, so that sessions no longer looked up are removed by
 * the Infinispan expiration too. Both are reported as session expired
 * events.
 *
 * <p>A per-subject index of the sessions is kept in memory, updated from
 * the cache events, for the session quota and the lookup by subject.
 */
@ThreadSafe
public class InfinispanSubjectSessionStore implements SubjectSessionStore {


	/**
	 * The name of the Infinispan cache of the sessions.
	 */
	public static final String SESSION_MAP_NAME = "sessionStore.sessionMap";


	/**
	 * The maximum number of attempts of an update that races with
	 * another.
	 */
	private static final int MAX_UPDATE_ATTEMPTS = 10;


	/**
	 * A stored session with the time of its last use.
	 *
	 * @param session        The session.
	 * @param lastAccessTime The time of the last use.
	 */
	record SessionRecord(SubjectSession session, Instant lastAccessTime) {


		/**
		 * Returns {@code true} if the session has reached its maximum
		 * lifetime or maximum idle time.
		 *
		 * @param now The current time.
		 *
		 * @return {@code true} if expired.
		 */
		boolean hasExpired(final Instant now) {

			// A maximum lifetime of zero or below means unlimited. The limit is inclusive: a
			// session created at 10:00 with a 60-minute lifetime counts as expired from exactly
			// 11:00.
			if (session.getMaxLifetime() > 0 &&
				! now.isBefore(session.getCreationTime().plus(session.getMaxLifetime(), ChronoUnit.MINUTES))) {
				return true;
			}

			// Idle time runs from the last recorded use, not from creation. With a 15-minute idle
			// limit and last use at 10:20, the session expires at 10:35.
			return session.getMaxIdleTime() > 0 &&
				! now.isBefore(lastAccessTime.plus(session.getMaxIdleTime(), ChronoUnit.MINUTES));
		}


		/**
		 * Returns the remaining lifespan of the cache entry.
		 *
		 * @param now The current time.
		 *
		 * @return The lifespan in milliseconds, -1 if not limited.
		 */
		long lifespanMillis(final Instant now) {

			// Returns -1, which Infinispan takes as no lifespan, matching the unlimited maximum
			// lifetime.
			if (session.getMaxLifetime() <= 0) {
				return -1L;
			}

			Instant end = session.getCreationTime().plus(session.getMaxLifetime(), ChronoUnit.MINUTES);
			// The floor of 1 ms keeps a lifespan whose end has passed from turning negative, which
			// Infinispan would read as unlimited. An end 30 s in the past gives -30000, clamped to
			// 1, so the entry expires at once.
			return Math.max(1L, Duration.between(now, end).toMillis());
		}


		/**
		 * Returns the maximum idle time of the cache entry.
		 *
		 * @return The maximum idle time in milliseconds, -1 if not
		 *         limited.
		 */
		long maxIdleMillis() {

			// A 30-minute idle limit gives 1,800,000 ms. Zero or below gives -1, meaning no
			// maximum idle time.
			return session.getMaxIdleTime() > 0 ? TimeUnit.MINUTES.toMillis(session.getMaxIdleTime()) : -1L;
		}
	}


	/**
	 * Key of the per-subject index.
	 *
	 * @param subject  The subject.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	record SubjectKey(Subject subject, @Nullable TID tenantID) { }


	/**
	 * Listener of the cache events that keeps the per-subject index and
	 * reports the Infinispan expiration of sessions.
	 */
	@Listener
	public class CacheListener {


		/**
		 * Adds a created session to the index.
		 *
		 * @param event The cache event.
		 */
		@CacheEntryCreated
		public void onCreated(final CacheEntryCreatedEvent<SIDKeyWithTID, SessionRecord> event) {

			// Infinispan fires both a pre and a post event; only the post event is indexed, so a
			// session is added once it is stored.
			if (event.isPre() || event.getValue() == null) {
				return;
			}

			addToIndex(event.getKey(), event.getValue().session());
		}


		/**
		 * Removes a removed session from the index.
		 *
		 * @param event The cache event.
		 */
		@CacheEntryRemoved
		public void onRemoved(final CacheEntryRemovedEvent<SIDKeyWithTID, SessionRecord> event) {

			// Only the post event removes from the index. Without the old value the subject, and
			// so the index entry, can't be found.
			if (event.isPre() || event.getOldValue() == null) {
				return;
			}

			removeFromIndex(event.getKey(), event.getOldValue().session());
		}


		/**
		 * Removes an expired session from the index and reports it.
		 *
		 * @param event The cache event.
		 */
		@CacheEntryExpired
		public void onExpired(final CacheEntryExpiredEvent<SIDKeyWithTID, SessionRecord> event) {

			// The value may be missing. The expiry is still reported, with a null session. An
			// index entry left behind is skipped later, because its lookup returns null.
			SubjectSession session = event.getValue() != null ? event.getValue().session() : null;

			if (session != null) {
				removeFromIndex(event.getKey(), session);
			}

			notifyExpired(event.getKey(), session);
		}
	}


	/**
	 * The Infinispan cache of the sessions.
	 */
	private final Cache<SIDKeyWithTID, SessionRecord> map;


	/**
	 * The internal configuration.
	 */
	private final InternalConfiguration config;


	/**
	 * The per-subject index of the sessions.
	 */
	private final Map<SubjectKey, Set<SIDKeyWithTID>> subjectIndex = new ConcurrentHashMap<>();


	/**
	 * The session ended event listeners.
	 */
	private final List<SessionEndedEventListener> endedListeners = new CopyOnWriteArrayList<>();


	/**
	 * The session expired event listeners.
	 */
	private final List<SessionExpiredEventListener> expiredListeners = new CopyOnWriteArrayList<>();


	/**
	 * Creates a new subject session store.
	 *
	 * @param cacheManager The Infinispan cache manager, with the
	 *                     {@link #SESSION_MAP_NAME session cache}
	 *                     defined. Must not be {@code null}.
	 * @param config       The internal configuration. Must not be
	 *                     {@code null}.
	 */
	public InfinispanSubjectSessionStore(final EmbeddedCacheManager cacheManager,
					     final InternalConfiguration config) {

		this.config = Objects.requireNonNull(config);

		map = cacheManager.getCache(SESSION_MAP_NAME);
		// The listener is registered before the existing entries are indexed, so a session created
		// in between is still indexed. A key added twice is harmless, because the index holds
		// sets.
		map.addListener(new CacheListener());

		// Index the sessions already in the cache
		map.forEach((key, record) -> addToIndex(key, record.session()));

		Loggers.MAIN.info("[SS0001] Subject session store cache: {}, present sessions: {}", SESSION_MAP_NAME, map.size());
	}


	/**
	 * Returns the tenant ID for the cache keys: the tenant ID in a
	 * multi-tenant deployment, else {@code null}.
	 */
	private static @Nullable TID resolveTenantID(final TenantContext tenantCtx) {

		// In a single-tenant deployment every key has a null tenant ID, so keys match regardless
		// of the tenant context passed in.
		return TenantManager.isLoadedMultiTenant() ? tenantCtx.getTenantID() : null;
	}


	/**
	 * Loads the SID HMAC key of the tenant.
	 */
	private static SecretKey loadHMACKey(final TenantContext tenantCtx) {

		try {
			return JWKsSpec.OP.HMAC.loadKey(CachingJWKSetLoader.loadForOP(tenantCtx));
		} catch (JOSEException | RuntimeException e) {
			String msg = "Couldn't load the HMAC key for the subject session IDs: " + e.getMessage();
			Loggers.SESSION_STORE.error("[SS0010]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}
	}


	/**
	 * Returns the cache key for the specified SID, {@code null} if the
	 * SID is missing, malformed or with an invalid HMAC.
	 */
	private @Nullable SIDKeyWithTID resolveKey(final @Nullable SID sid, final TenantContext tenantCtx) {

		if (sid == null) {
			return null;
		}

		// A SID with a bad form or HMAC yields null, treated as "no session"; only a failure to
		// load the HMAC key throws.
		Base64URL sidKey = SIDGenerator.validateAndExtractSIDKey(sid, loadHMACKey(tenantCtx));

		if (sidKey == null) {
			Loggers.SESSION_STORE.debug("[SS0011]{} Invalid SID", LogUtils.log(tenantCtx));
			return null;
		}

		return new SIDKeyWithTID(sidKey, resolveTenantID(tenantCtx));
	}


	/**
	 * Adds a session to the per-subject index.
	 */
	private void addToIndex(final SIDKeyWithTID key, final SubjectSession session) {

		// compute() makes the create-or-add atomic per subject. The set is concurrent because
		// getLiveSessions copies it outside the map's lock.
		subjectIndex.compute(new SubjectKey(session.getSubject(), key.getTenantID()), (k, keys) -> {
			Set<SIDKeyWithTID> set = keys != null ? keys : ConcurrentHashMap.newKeySet();
			set.add(key);
			return set;
		});
	}


	/**
	 * Removes a session from the per-subject index.
	 */
	private void removeFromIndex(final SIDKeyWithTID key, final SubjectSession session) {

		// An emptied set is dropped, so subjects with no sessions don't stay in the index.
		subjectIndex.computeIfPresent(new SubjectKey(session.getSubject(), key.getTenantID()), (k, keys) -> {
			keys.remove(key);
			return keys.isEmpty() ? null : keys;
		});
	}


	/**
	 * Notifies the listeners of an ended session.
	 */
	private void notifyEnded(final SIDKeyWithTID key, final SubjectSession session, final @Nullable Issuer issuer) {

		SessionEndedEvent event = new SessionEndedEvent(key.getSIDKey(), session, issuer, key.getTenantID());

		for (SessionEndedEventListener listener: endedListeners) {
			// A failing listener is logged and skipped, so the others are still notified and the
			// ended session stays removed.
			try {
				listener.notify(event);
			} catch (RuntimeException e) {
				Loggers.SESSION_STORE.error("[SS0020]{} Session ended event listener {} failed: {}", LogUtils.log(key.getTenantID()), listener.getClass().getName(), e.getMessage(), e);
			}
		}
	}


	/**
	 * Notifies the listeners of an expired session.
	 */
	private void notifyExpired(final SIDKeyWithTID key, final @Nullable SubjectSession session) {

		Loggers.SESSION_STORE.debug("[SS0021]{} Subject session expired: sid_key={} sub={}", LogUtils.log(key.getTenantID()), key.getSIDKey(), session != null ? session.getSubject() : null);

		SessionExpiredEvent event = new SessionExpiredEvent(key.getSIDKey(), session, key.getTenantID());

		for (SessionExpiredEventListener listener: expiredListeners) {
			// Same isolation as for the ended listeners; this may run on an Infinispan expiration
			// thread.
			try {
				listener.notify(event);
			} catch (RuntimeException e) {
				Loggers.SESSION_STORE.error("[SS0022]{} Session expired event listener {} failed: {}", LogUtils.log(key.getTenantID()), listener.getClass().getName(), e.getMessage(), e);
			}
		}
	}


	/**
	 * Gets the stored session record, removing it if expired.
	 *
	 * @return The record, {@code null} if none or expired.
	 */
	private @Nullable SessionRecord getLive(final SIDKeyWithTID key, final Instant now) {

		SessionRecord record = map.get(key);

		if (record == null) {
			return null;
		}

		if (record.hasExpired(now)) {
			// The removal is conditional on the record seen here. Of concurrent lookups of one
			// expired session, only the one that removes it reports the expiry, so it is reported
			// once.
			if (map.remove(key, record)) {
				notifyExpired(key, record.session());
			}
			return null;
		}

		return record;
	}


	/**
	 * Stores the record, replacing the specified one if unchanged.
	 *
	 * @return {@code true} if replaced.
	 */
	private boolean replace(final SIDKeyWithTID key,
				final SessionRecord oldRecord,
				final SessionRecord newRecord,
				final Instant now) {

		// The replacement only succeeds if the stored record still equals oldRecord. The lifespan
		// is recomputed for the remaining lifetime, and the idle timer restarts with the new
		// write.
		return map.replace(key, oldRecord, newRecord,
			newRecord.lifespanMillis(now), TimeUnit.MILLISECONDS,
			newRecord.maxIdleMillis(), TimeUnit.MILLISECONDS);
	}


	/**
	 * Gets the session with the specified cache key.
	 */
	private @Nullable SubjectSession get(final @Nullable SIDKeyWithTID key,
					     final @Nullable SessionContext context,
					     final boolean skipLastAccessUpdate) {

		if (key == null) {
			return null;
		}

		Instant now = Instant.now();

		SessionRecord record = getLive(key, now);

		if (record == null) {
			return null;
		}

		// A session of another context is reported as not found, and its last use is not recorded.
		if (context != null && ! context.equals(record.session().getContext())) {
			return null;
		}

		if (! skipLastAccessUpdate) {
			// A lost race means another use was just recorded
			replace(key, record, new SessionRecord(record.session(), now), now);
		}

		return record.session();
	}


	/**
	 * Updates the session with the specified SID. Counts as a use of the
	 * session.
	 *
	 * @return The updated session, {@code null} if not found or expired.
	 */
	private @Nullable SubjectSession update(final SID sid,
						final UnaryOperator<SubjectSession> updater,
						final TenantContext tenantCtx) {

		SIDKeyWithTID key = resolveKey(sid, tenantCtx);

		if (key == null) {
			return null;
		}

		// Optimistic retry: each attempt rereads the record. After 10 lost races a StoreException
		// is thrown rather than losing the update.
		for (int attempt = 0; attempt < MAX_UPDATE_ATTEMPTS; attempt++) {

			Instant now = Instant.now();

			SessionRecord record = getLive(key, now);

			if (record == null) {
				return null;
			}

			// The updater may run once per attempt, so it must have no side effects. An exception
			// it throws propagates, and nothing is stored.
			SubjectSession updated = updater.apply(record.session());

			if (replace(key, record, new SessionRecord(updated, now), now)) {
				return updated;
			}
		}

		throw new StoreException("Couldn't update subject session: Too many concurrent updates");
	}


	/**
	 * Returns the session with the lifetimes that it doesn't specify set
	 * to the defaults of the tenant.
	 */
	private static SubjectSession applyDefaultLifetimes(final SubjectSession session, final TenantConfiguration tenantConfig) {

		// Zero means "not specified" and takes the tenant default; a negative value is kept as
		// given. For example, a session with maximum lifetime 0 and a tenant default of 480 is
		// stored with 480.
		if (session.getMaxLifetime() != 0 && session.getAuthLifetime() != 0 && session.getMaxIdleTime() != 0) {
			return session;
		}

		return new SubjectSession.Builder(session)
			.maxLifetime(session.getMaxLifetime() != 0 ? session.getMaxLifetime() : tenantConfig.maxLifetime)
			.authLifetime(session.getAuthLifetime() != 0 ? session.getAuthLifetime() : tenantConfig.authLifetime)
			.maxIdleTime(session.getMaxIdleTime() != 0 ? session.getMaxIdleTime() : tenantConfig.maxIdleTime)
			.build();
	}


	/**
	 * Returns the live sessions of the specified subject.
	 */
	private Map<SIDKeyWithTID, SubjectSession> getLiveSessions(final Subject subject, final @Nullable TID tenantID) {

		Set<SIDKeyWithTID> keys = subjectIndex.get(new SubjectKey(subject, tenantID));

		if (keys == null) {
			return Map.of();
		}

		Instant now = Instant.now();

		Map<SIDKeyWithTID, SubjectSession> sessions = new LinkedHashMap<>();

		// The loop works on a copy, because getLive may remove expired sessions, and the listener
		// then changes this same set during the loop.
		for (SIDKeyWithTID key: Set.copyOf(keys)) {
			SessionRecord record = getLive(key, now);
			// The subject is checked again on the stored record rather than trusting the index
			// alone.
			if (record != null && subject.equals(record.session().getSubject())) {
				sessions.put(key, record.session());
			}
		}

		return sessions;
	}


	@Override
	public Map.Entry<SID, SubjectSession> add(final SubjectSession session, final TenantContext tenantCtx)
		throws SessionQuotaException {

		Objects.requireNonNull(session);

		SubjectSession toStore = applyDefaultLifetimes(session, TenantConfiguration.from(tenantCtx));

		TID tenantID = resolveTenantID(tenantCtx);

		// A quota of zero or below means unlimited. With a quota of 3 and three live sessions, a
		// fourth is rejected. Expired sessions are removed while counting, so they don't count.
		if (config.quotaPerSubject > 0) {

			int count = getLiveSessions(toStore.getSubject(), tenantID).size();

			if (count >= config.quotaPerSubject) {
				Loggers.SESSION_STORE.info("[SS0030]{} Subject session quota exhausted: sub={} sessions={} quota={}",
					LogUtils.log(tenantCtx), toStore.getSubject(), count, config.quotaPerSubject);
				throw new SessionQuotaException("Session quota exhausted: The subject has " + count + " sessions, the maximum is " + config.quotaPerSubject);
			}
		}

		// The HMAC key is loaded before storing, so a key failure leaves no session in the cache
		// without a SID to reach it.
		SecretKey hmacKey = loadHMACKey(tenantCtx);

		Instant now = Instant.now();
		// The same instant is used for the record and for the entry lifespan, so the two
		// expirations agree.
		SessionRecord record = new SessionRecord(toStore, now);

		for (int attempt = 0; attempt < MAX_UPDATE_ATTEMPTS; attempt++) {

			Base64URL sidKey = SIDGenerator.generateSIDKey();
			SIDKeyWithTID key = new SIDKeyWithTID(sidKey, tenantID);

			// putIfAbsent never overwrites an existing session, even if a random key repeats; a
			// repeated key just triggers another attempt.
			if (map.putIfAbsent(key, record,
				record.lifespanMillis(now), TimeUnit.MILLISECONDS,
				record.maxIdleMillis(), TimeUnit.MILLISECONDS) == null) {

				Loggers.SESSION_STORE.debug("[SS0031]{} Added subject session: sid_key={} sub={} ctx={}",
					LogUtils.log(tenantCtx), sidKey, toStore.getSubject(), toStore.getContext().value());

				// Only the key is stored. The full SID, with its HMAC, exists only in this return
				// value and is computed again when needed.
				return new AbstractMap.SimpleImmutableEntry<>(SIDGenerator.applyHMAC(sidKey, hmacKey), toStore);
			}
		}

		throw new StoreException("Couldn't generate a unique SID");
	}


	@Override
	public @Nullable SubjectSession get(final @Nullable SID sid, final TenantContext tenantCtx) {

		// This lookup never records a use of the session.
		return get(resolveKey(sid, tenantCtx), null, true);
	}


	@Override
	public @Nullable SubjectSession get(final @Nullable SID sid,
					    final SessionContext context,
					    final boolean skipLastAccessUpdate,
					    final TenantContext tenantCtx) {

		return get(resolveKey(sid, tenantCtx), Objects.requireNonNull(context), skipLastAccessUpdate);
	}


	@Override
	public @Nullable SubjectSession get(final @Nullable Base64URL sidKey,
					    final boolean skipLastAccessUpdate,
					    final TenantContext tenantCtx) {

		if (sidKey == null) {
			return null;
		}

		// A bare SID key has no HMAC to check; it only gets the tenant ID, as for SIDs.
		return get(new SIDKeyWithTID(sidKey, resolveTenantID(tenantCtx)), null, skipLastAccessUpdate);
	}


	@Override
	public @Nullable SubjectSession get(final @Nullable Base64URL sidKey,
					    final SessionContext context,
					    final boolean skipLastAccessUpdate,
					    final TenantContext tenantCtx) {

		if (sidKey == null) {
			return null;
		}

		return get(new SIDKeyWithTID(sidKey, resolveTenantID(tenantCtx)), Objects.requireNonNull(context), skipLastAccessUpdate);
	}


	@Override
	public void get(final Subject subject,
			final SessionContext context,
			final BiConsumer<SID, SubjectSession> consumer,
			final TenantContext tenantCtx) {

		Map<SIDKeyWithTID, SubjectSession> sessions = getLiveSessions(subject, resolveTenantID(tenantCtx));

		// The key is loaded lazily, so a subject without matching sessions triggers no key
		// loading.
		SecretKey hmacKey = null;

		for (Map.Entry<SIDKeyWithTID, SubjectSession> en: sessions.entrySet()) {

			if (! context.equals(en.getValue().getContext())) {
				continue;
			}

			if (hmacKey == null) {
				hmacKey = loadHMACKey(tenantCtx);
			}

			consumer.accept(SIDGenerator.applyHMAC(en.getKey().getSIDKey(), hmacKey), en.getValue());
		}
	}


	@Override
	public Map.@Nullable Entry<SID, SubjectSession> getEntry(final @Nullable SID sid,
								 final boolean skipLastAccessUpdate,
								 final TenantContext tenantCtx) {

		SubjectSession session = get(resolveKey(sid, tenantCtx), null, skipLastAccessUpdate);

		if (session == null) {
			return null;
		}

		// The SID passed its HMAC check in resolveKey, so it is returned as given.
		return new AbstractMap.SimpleImmutableEntry<>(sid, session);
	}


	@Override
	public SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx) {

		return SIDGenerator.applyHMAC(sidKey, loadHMACKey(tenantCtx));
	}


	@Override
	public @Nullable SubjectSession updateSubjectAuthentication(final SID sid,
								    final SubjectAuthentication subjectAuth,
								    final TenantContext tenantCtx) {

		Objects.requireNonNull(subjectAuth);

		return update(sid, session -> {
			if (! session.getSubject().equals(subjectAuth.getSubject())) {
				throw new IllegalArgumentException("The subject of the authentication must match the session subject");
			}
			return new SubjectSession.Builder(session).subjectAuthentication(subjectAuth).build();
		}, tenantCtx);
	}


	@Override
	public @Nullable SubjectSession updateClaims(final SID sid,
						     final @Nullable JSONObject claims,
						     final TenantContext tenantCtx) {

		return update(sid, session -> new SubjectSession.Builder(session).claims(claims).build(), tenantCtx);
	}


	@Override
	public @Nullable SubjectSession updateData(final SID sid,
						   final @Nullable JSONObject data,
						   final TenantContext tenantCtx) {

		return update(sid, session -> new SubjectSession.Builder(session).data(data).build(), tenantCtx);
	}


	@Override
	public @Nullable SubjectSession addRelyingParty(final SID sid,
							final ClientID clientID,
							final TenantContext tenantCtx) {

		Objects.requireNonNull(clientID);

		return update(sid, session -> new SubjectSession.Builder(session).addRelyingParty(clientID).build(), tenantCtx);
	}


	/**
	 * Ends the session with the specified cache key.
	 */
	private @Nullable SubjectSession end(final @Nullable SIDKeyWithTID key,
					     final @Nullable SessionContext context,
					     final TenantContext tenantCtx) {

		if (key == null) {
			return null;
		}

		// If the record changes between the read and the conditional removal, the read is
		// repeated. The session is ended only in the state that was checked against the context.
		for (int attempt = 0; attempt < MAX_UPDATE_ATTEMPTS; attempt++) {

			SessionRecord record = getLive(key, Instant.now());

			if (record == null) {
				return null;
			}

			if (context != null && ! context.equals(record.session().getContext())) {
				return null;
			}

			// This removal also fires onRemoved, which takes the session out of the per-subject
			// index.
			if (map.remove(key, record)) {

				Loggers.SESSION_STORE.debug("[SS0032]{} Ended subject session: sid_key={} sub={} ctx={}",
					LogUtils.log(tenantCtx), key.getSIDKey(), record.session().getSubject(), record.session().getContext().value());

				// Listeners are notified only after the removal succeeds, so a session is reported
				// as ended once.
				notifyEnded(key, record.session(), tenantCtx.getIssuer());
				return record.session();
			}
		}

		throw new StoreException("Couldn't end subject session: Too many concurrent updates");
	}


	@Override
	public @Nullable SubjectSession end(final @Nullable SID sid, final TenantContext tenantCtx) {

		return end(resolveKey(sid, tenantCtx), null, tenantCtx);
	}


	@Override
	public @Nullable SubjectSession end(final @Nullable SID sid,
					    final SessionContext context,
					    final TenantContext tenantCtx) {

		return end(resolveKey(sid, tenantCtx), Objects.requireNonNull(context), tenantCtx);
	}


	@Override
	public void addSessionEndedEventListener(final SessionEndedEventListener listener) {

		endedListeners.add(Objects.requireNonNull(listener));
	}


	@Override
	public void addSessionExpiredEventListener(final SessionExpiredEventListener listener) {

		expiredListeners.add(Objects.requireNonNull(listener));
	}
}
