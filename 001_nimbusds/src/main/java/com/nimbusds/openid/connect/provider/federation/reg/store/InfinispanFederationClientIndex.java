package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan-backed index for issued OpenID Connect Federation client
 * registrations.
 */
public class InfinispanFederationClientIndex implements FederationClientIndex {


	/**
	 * The Infinispan cache name.
	 */
	public static final String MAP_NAME = "federation.registrationsMap";


	/**
	 * The map of Federation clients. The maximum number of clients cached
	 * for a particular Entity ID is restricted to 2. When more than 2
	 * clients are added for the same Entity ID the one which had been
	 * issued least-recently will be evicted silently.
	 */
	private final Cache<EntityIDKey,FederationClient> map;


	/**
	 * Stateless Infinispan functionality work-arounds.
	 */
	private final CacheWorkArounds<EntityIDKey, FederationClient> mapWorkArounds;


	/**
	 * Creates a new Infinispan-backed OpenID Connect Federation client
	 * registration index.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public InfinispanFederationClientIndex(final EmbeddedCacheManager cacheManager) {

		assert cacheManager != null;

		map = cacheManager.getCache(MAP_NAME);

		mapWorkArounds = new CacheWorkArounds<>(map);
	}


	@Override
	public void add(final FederationClient client, final @Nullable TID tenantID) {

		// Each entity ID holds at most two slots, 1 and 2; putIfAbsent fills the first free one.
		mapWorkArounds.clearCacheIfStateless();

		EntityIDKey k1 = new EntityIDKey(client.getEntityID(), 1, tenantID);
		FederationClient c1 = map.putIfAbsent(k1, client);

		if (c1 == null) {
			// Done
			return;
		}

		EntityIDKey k2 = new EntityIDKey(client.getEntityID(), 2, tenantID);
		FederationClient c2 = map.putIfAbsent(k2, client);

		if (c2 == null) {
			// Done
			return;
		}

		// Replace the existing client that was issued least recently

		FederationClient replaced = FederationClient.selectLeastRecentlyIssued(c1, c2);

		EntityIDKey k;
		if (replaced == c1) {
			k = k1;
		} else {
			k = k2;
		}

		// This check-then-put isn't atomic, so two concurrent adds for the same entity ID can
		// overwrite each other.
		map.put(k, client);
	}


	@Override
	public Set<FederationClient> get(final EntityID entityID, final @Nullable TID tenantID) {

		Set<FederationClient> clients = new HashSet<>();
		FederationClient c;

		mapWorkArounds.clearCacheIfStateless();

		for (int i=1; i <= 2; i++) {
			c = map.get(new EntityIDKey(entityID, i, tenantID));

			if (c != null) {
				clients.add(c);
			}
		}

		return clients;
	}


	@Override
	public @Nullable ClientRegistrationType getFederationClientRegistrationType(final EntityID entityID, final @Nullable TID tenantID) {

		for (FederationClient client : get(entityID, tenantID)) {
			return client.getRegistrationType();
		}

		return null;
	}


	@Override
	public void getAll(final Consumer<FederationClient> consumer, final @Nullable TID tenantID) {

		// Runs without the stateless cache clearing; a null tenant ID matches every entry across
		// all tenants.
		map.forEach((key, value) -> {
			if (tenantID == null) {
				consumer.accept(value);
			} else if (tenantID.equals(key.getTenantID())) {
				consumer.accept(value);
			}
		});
	}


	@Override
	public void expire(final BiConsumer<TID, FederationClient> expiredConsumer) {

		Instant now = Instant.now();
		// The consumer runs before removal, and removal happens whatever the consumer does.
		map.forEach((key, client) -> {
			if (client.isExpired(now)) {
				expiredConsumer.accept(key.getTenantID(), client);
				map.remove(key);
			}
		});
	}


	@Override
	public boolean delete(final EntityID entityID, final @Nullable TID tenantID) {

		mapWorkArounds.clearCacheIfStateless();

		FederationClient c1 = map.remove(new EntityIDKey(entityID, 1, tenantID));
		// Both slots are always removed; true if either held a client.
		FederationClient c2 = map.remove(new EntityIDKey(entityID, 2, tenantID));

		return c1 != null || c2 != null;
	}


	@Override
	public void clear(final @Nullable TID tenantID) {

		// A null tenant ID means single-tenant, so the whole map is cleared.
		boolean isMultiTenant = tenantID != null;

		if (isMultiTenant) {
			map.keySet().removeIf(key -> tenantID.equals(key.getTenantID()));
		} else {
			map.clear();
		}
	}
}
