package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.infinispan.persistence.sql.Loggers;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Login hint token store backed by an Infinispan map. The {@code login_hint_token}s
 * expire after a customisable time period set at the time of adding entries.
 */
@ThreadSafe
public class InfinispanLoginHintTokenStore implements LoginHintTokenStore {


	/**
	 * The Infinispan map name.
	 */
	public static final String MAP_NAME = "op.loginHintTokenMap";


	/**
	 * The Infinispan map.
	 */
	private final Cache<LoginHintTokenKey, LoginHintTokenAuthorization> map;


	/**
	 * Work-arounds for Infinispan cache behaviour that needs to be
	 * fixed.
	 */
	private final CacheWorkArounds<LoginHintTokenKey, LoginHintTokenAuthorization> mapWorkArounds;


	/**
	 * Resolver for the number of Infinispan cache map entries.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new Infinispan map-backed {@code login_hint_token} store.
	 *
	 * @param cacheManager The cache manager. Must not be {@code null}.
	 */
	public InfinispanLoginHintTokenStore(final EmbeddedCacheManager cacheManager) {

		// Each store instance shares the single named cache, so all instances see the same
		// entries.
		map = cacheManager.getCache(MAP_NAME);
		mapWorkArounds = new CacheWorkArounds<>(map);

		// The count strategy is chosen once here and logged, so the gauge registered below reports
		// through it for the life of the store.
		countResolver = new EntryCountResolver(map);
		Loggers.MAIN_LOG.info("[OP2940] Login hint token map entry count strategy: {}", countResolver.getStrategy());

		// The gauge reads the count lazily through this method reference, on every poll rather
		// than at registration.
		MonitorRegistries.registerEntryCountGauge("loginHintTokenStore.numTokens", this::getTotalCount);
	}


	@Override
	public boolean put(final Base64URL tokenKey, final LoginHintTokenAuthorization authorization,
			   final long tokenLifetime,
			   @Nullable final TID tenantID) {

		// The tenant ID is part of the key, so the same token key may be stored once per tenant
		// and a null tenant is its own namespace.
		final LoginHintTokenKey key = new LoginHintTokenKey(tokenKey, tenantID);

		mapWorkArounds.clearCacheIfStateless();

		// putIfAbsent returns null only when no entry held the key, so a false result signals a
		// collision and the existing entry is left untouched. The lifetime is taken in seconds.
		return map.putIfAbsent(key, authorization, tokenLifetime, TimeUnit.SECONDS) == null;
	}


	@Override
	public @Nullable LoginHintTokenAuthorization remove(final Base64URL tokenKey, @Nullable final TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		// Removing returns the entry at most once, so a token authorisation can be consumed only a
		// single time.
		return map.remove(new LoginHintTokenKey(tokenKey, tenantID));
	}


	public int getTotalCount() {
		return countResolver.getCount();
	}
}
