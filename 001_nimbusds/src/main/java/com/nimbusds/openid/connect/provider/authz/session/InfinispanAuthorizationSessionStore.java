package com.nimbusds.openid.connect.provider.authz.session;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.tenants.manager.TID;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.marshall.Marshaller;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan authorisation session store.
 */
@ThreadSafe
public class InfinispanAuthorizationSessionStore implements AuthorizationSessionStore {
	
	
	/**
	 * The Infinispan cache name for the mapping of session IDs to
	 * authentication session instances.
	 */
	public static final String AUTH_SESSION_MAP_NAME = "op.authSessionMap";
	
	
	/**
	 * The Infinispan cache name for the mapping of session IDs to
	 * authorisation consent session instances.
	 */
	public static final String CONSENT_SESSION_MAP_NAME = "op.consentSessionMap";
	
	
	/**
	 * Infinispan cache for authentication sessions.
	 */
	private final Cache<String,AuthenticationSession> authSessionCache;
	
	
	/**
	 * Infinispan cache for consent sessions.
	 */
	private final Cache<String,ConsentSession> consentSessionCache;
	
	
	/**
	 * The entry count resolver for the authentication session cache.
	 */
	private final EntryCountResolver authSessionCountResolver;
	
	
	/**
	 * The entry count resolver for the consent session cache.
	 */
	private final EntryCountResolver consentSessionCountResolver;
	
	
	/**
	 * The Infinispan work-arounds for the authentication session cache.
	 */
	private final CacheWorkArounds<String, AuthenticationSession> authSessionCacheWorkArounds;
	
	
	/**
	 * The Infinispan work-arounds for the consent session cache.
	 */
	private final CacheWorkArounds<String, ConsentSession> consentSessionCacheWorkArounds;
	
	
	/**
	 * Creates a new authorisation session store with Infinispan back-end.
	 *
	 * @param cacheManager The Infinispan embedded cache manager to use.
	 *                     Must not be {@code null}.
	 */
	public InfinispanAuthorizationSessionStore(final EmbeddedCacheManager cacheManager) {
		
		authSessionCache = cacheManager.getCache(AUTH_SESSION_MAP_NAME);
		consentSessionCache = cacheManager.getCache(CONSENT_SESSION_MAP_NAME);
		
		// This runs before the work-arounds and count resolvers are built, so a marshaller that
		// cannot handle the sessions stops construction early.
		ensureClassesAreMarshallable(cacheManager);
		
		authSessionCacheWorkArounds = new CacheWorkArounds<>(authSessionCache);
		consentSessionCacheWorkArounds = new CacheWorkArounds<>(consentSessionCache);
		
		// Entry count strategy
		authSessionCountResolver = new EntryCountResolver(authSessionCache);
		consentSessionCountResolver = new EntryCountResolver(consentSessionCache);
		
		ProviderLoggers.MAIN.info("[OP2171] Authentication session entry count strategy: {}", authSessionCountResolver.getStrategy());
		ProviderLoggers.MAIN.info("[OP2172] Consent session entry count strategy: {}", consentSessionCountResolver.getStrategy());
	}
	
	
	/**
	 * Checks that a configured marshaller can handle authorisation
	 * session objects.
	 */
	private static void ensureClassesAreMarshallable(final EmbeddedCacheManager cacheManager)
		throws StoreException {
		
		Marshaller marshaller = cacheManager.getCacheManagerConfiguration().serialization().marshaller();
		
		if (marshaller != null) {
			try {
				// A sample session with an issuer, a tenant ID and an OpenID request is used only
				// to ask the marshaller whether it can handle the type.
				AuthenticationSession testObj = new AuthenticationSession(
					new Issuer("https://op.example.com"),
					new TID(),
					new AuthenticationRequest.Builder(
						new ResponseType("code"),
						new Scope("openid"),
						new ClientID("123"),
						URI.create("https://example.com/cb")).
						build(),
					null,
					null,
					null,
					null);
				
				if (! marshaller.isMarshallable(testObj)) {
					String msg = "Infinispan externalizer for AuthorizationSession not registered or incorrectly registered";
					Loggers.MAIN_LOG.fatal("[OP2175] {}", msg);
					throw new StoreException(msg);
				}
				
			} catch (Exception e) {
				// Any failure, including an error while building the sample, is rethrown as a
				// StoreException, and an existing StoreException keeps its own message.
				if (e instanceof StoreException)
					throw (StoreException)e;
				else
					throw new StoreException(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * Initialises the session store.
	 */
	@Override
	public void init() {
		
		// The gauge adds both caches together, so it reports authentication and consent sessions
		// as one total.
		MonitorRegistries.registerEntryCountGauge(
			"authzSessionStore.numSessions",
			() -> authSessionCountResolver.getCount() + consentSessionCountResolver.getCount());
	}
	
	
	@Override
	public void putAuthenticationSession(final SID sid, final AuthenticationSession authenticationSession, final Duration lifetime) {
		
		// The lifetime is cut down to whole minutes, so anything under one minute becomes 0; for
		// example, 90 seconds is stored as 1 minute.
		authSessionCache.put(sid.toString(), authenticationSession, lifetime.toMinutes(), TimeUnit.MINUTES);
	}
	
	
	@Override
	public @Nullable AuthenticationSession getAuthenticationSession(final SID sid) {
		
		// This is called before each read and remove, but not before put.
		authSessionCacheWorkArounds.clearCacheIfStateless();
		return authSessionCache.get(sid.toString());
	}
	
	
	@Override
	public @Nullable AuthenticationSession removeAuthenticationSession(final SID sid) {
		
		authSessionCacheWorkArounds.clearCacheIfStateless();
		return authSessionCache.remove(sid.toString());
	}
	
	
	@Override
	public void putConsentSession(final SID sid, final ConsentSession consentSession, final Duration lifetime) {
		
		// As with authentication sessions, a lifetime under one minute is cut down to 0 minutes.
		consentSessionCache.put(sid.toString(), consentSession, lifetime.toMinutes(), TimeUnit.MINUTES);
	}
	
	
	@Override
	public @Nullable ConsentSession getConsentSession(final SID sid) {
		
		consentSessionCacheWorkArounds.clearCacheIfStateless();
		return consentSessionCache.get(sid.toString());
	}
	
	
	@Override
	public @Nullable ConsentSession removeConsentSession(final SID sid) {
		
		consentSessionCacheWorkArounds.clearCacheIfStateless();
		return consentSessionCache.remove(sid.toString());
	}
}
