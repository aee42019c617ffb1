/*
 * Keeps the registered tenants in an Infinispan cache keyed by tenant ID, plus a local
 * issuer-to-ID map that speeds up lookups by issuer or issuer alias. init must run first: it
 * registers the externalizers, fetches the cache, rejects invalidation mode and creates the count
 * resolver and the issuer map. put and replace use getTenant(Issuer) to keep each issuer with only
 * one tenant, and remove tells the registered listeners about each tenant it deletes. Most of the
 * other operations call clearCacheIfStateless before touching the cache.
 */
package com.nimbusds.tenants.registry;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.spi.InitContext;
import com.nimbusds.tenants.manager.spi.IssuerConflictException;
import com.nimbusds.tenants.manager.spi.TIDConflictException;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.nimbusds.tenants.manager.spi.events.TenantRemovedEventListener;
import com.nimbusds.tenants.registry.persistence.TIDExternalizer;
import com.nimbusds.tenants.registry.persistence.TenantExternalizer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.marshall.AdvancedExternalizer;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.commons.util.concurrent.ConcurrentHashSet;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan tenant registry.
 */
@ThreadSafe
public class InfinispanTenantRegistry implements TenantRegistry {


	/**
	 * The map name.
	 */
	public static final String MAP_NAME = "tenantRegistry.tenants";


	/**
	 * The tenants map.
	 */
	private Cache<TID,Tenant> tenants;


	/**
	 * The tenants map work arounds.
	 */
	private CacheWorkArounds<TID,Tenant> tenantsMapWorkArounds;


	/**
	 * The tenant count resolver.
	 */
	private EntryCountResolver countResolver;


	/**
	 * The issuer lookup cache.
	 */
	private Map<Issuer,TID> issuerLookupCache;


	/**
	 * The tenant removed event listeners.
	 */
	private final Set<TenantRemovedEventListener> tenantRemovedEventListeners = new ConcurrentHashSet<>();



	@Override
	public void init(final InitContext initContext) {

		// This runs before the cache is fetched, adding the TID and Tenant externalizers to the
		// cache manager's serialization settings unless they are already there.
		registerExternalizers(initContext.getCacheManager());

		tenants = initContext.getCacheManager().getCache(MAP_NAME);

		tenantsMapWorkArounds = new CacheWorkArounds<>(tenants, Loggers.MAIN);

		// Throwing here makes init fail, so no later call can work on a registry set up in
		// invalidation mode.
		if (tenantsMapWorkArounds.isInvalidation()) {
			String msg = "Tenant registry: Infinispan invalidation mode not supported";
			Loggers.MAIN.fatal("[TR1002] {}", msg);
			throw new RuntimeException(msg);
		}

		countResolver = new EntryCountResolver(tenants);

		// The map starts empty on each init and is filled only by getTenant(Issuer), so it covers
		// just this instance.
		issuerLookupCache = new ConcurrentHashMap<>();

		Loggers.MAIN.info("[TR1000] Initialized tenant registry: count_strategy={}", countResolver.getStrategy());
	}


	private void registerExternalizers(final EmbeddedCacheManager cacheManager) {

		Map<Integer, AdvancedExternalizer<?>> exts = cacheManager.getCacheManagerConfiguration().serialization()
			.advancedExternalizers();

		// instanceof is false for a missing entry and for any other externalizer type under the
		// same ID, so in both cases the ID gets this registry's externalizer.
		if (! (exts.get(TIDExternalizer.ID) instanceof TIDExternalizer)) {

			exts.put(TIDExternalizer.ID, new TIDExternalizer());

			Loggers.MAIN.info("[TR1011] Registered Infinispan externalizer for TID programmatically");

		} else {
			Loggers.MAIN.info("[TR1010] Infinispan externalizer for TID already registered via XML");
		}

		if (! (exts.get(TenantExternalizer.ID) instanceof TenantExternalizer)) {

			exts.put(TenantExternalizer.ID, new TenantExternalizer());

			Loggers.MAIN.info("[TR1013] Registered Infinispan externalizer for Tenant programmatically");

		} else {
			Loggers.MAIN.info("[TR1012] Infinispan externalizer for Tenant already registered via XML");
		}
	}


	@Override
	public void put(final Tenant tenant)
		throws TIDConflictException, IssuerConflictException {

		// The check also matches issuer aliases, so a new tenant whose issuer equals another
		// tenant's alias is rejected.
		if (getTenant(tenant.getIssuer()) != null) {
			throw new IssuerConflictException(tenant.getIssuer());
		}

		tenantsMapWorkArounds.clearCacheIfStateless();

		// putIfAbsent returns the value already stored, so a non-null result means the ID is taken
		// and the map is left unchanged.
		if (tenants.putIfAbsent(tenant.getTenantID(), tenant) != null) {
			throw new TIDConflictException(tenant.getTenantID());
		}

		Loggers.TENANTS.info("[TR2000] Registered tenant: tid={} iss={} enabled={}", tenant.getTenantID(), tenant.getIssuer(), tenant.isEnabled());
	}


	@Override
	public boolean replace(final Tenant tenant) throws IssuerConflictException {

		Tenant existingTenantForIssuer = getTenant(tenant.getIssuer());
		// A match with the same tenant ID is allowed, so a tenant can be replaced while keeping
		// its own issuer.
		if (existingTenantForIssuer != null && ! existingTenantForIssuer.getTenantID().equals(tenant.getTenantID())) {
			// There is a tenant with the same issuer but different tenant ID,
			// don't allow this since issuers must be unique
			throw new IssuerConflictException(tenant.getIssuer());
		}

		tenantsMapWorkArounds.clearCacheIfStateless();

		// replace only stores when the key exists; a null result means no tenant has this ID, and
		// nothing changes.
		if (tenants.replace(tenant.getTenantID(), tenant) == null) {
			return false;
		}

		Loggers.TENANTS.info("[TR2003] Replaced tenant: tid={} iss={} enabled={}", tenant.getTenantID(), tenant.getIssuer(), tenant.isEnabled());
		return true;
	}


	@Override
	public Tenant remove(final TID tenantID) {

		tenantsMapWorkArounds.clearCacheIfStateless();

		Tenant tenant = tenants.remove(tenantID);

		if (tenant != null) {

			Loggers.TENANTS.info("[TR2001] Removed tenant: tid={} iss={} enabled={}", tenant.getTenantID(), tenant.getIssuer(), tenant.isEnabled());

			// Listeners run only when a tenant was actually removed, after it has left the cache,
			// in the set's iteration order.
			tenantRemovedEventListeners.forEach(l -> l.onTenantRemoved(tenantID));
		}

		return tenant;
	}


	@Override
	public @Nullable Tenant getTenant(final TID tenantID) {

		tenantsMapWorkArounds.clearCacheIfStateless();

		return tenants.get(tenantID);
	}


	@Override
	public @Nullable Tenant getTenant(final Issuer issuer) {

		// A cached ID can be stale after a replace or remove, so the hit is checked against the
		// tenant currently stored under that ID.
		TID tid = issuerLookupCache.get(issuer);

		if (tid != null) {

			// Check cached hit
			Tenant tenant = tenants.get(tid);

			// If that tenant is gone or no longer lists the issuer, the entry falls through, is
			// dropped, and a full scan follows.
			if (tenant != null) {

				if (tenant.getIssuer().equals(issuer)) {
					// OK, return
					return tenant;

				} else if (tenant.getIssuerAliases().contains(issuer)) {
					// Match on issuer alias
					return Tenant.switchToIssuerAlias(tenant, issuer);
				}
			}

			// Remove invalidated cache entry
			issuerLookupCache.remove(issuer, tid);
		}

		// Cache miss, scan all tenants and populate the cache
		try (CloseableIterator<Map.Entry<TID, Tenant>> iterator = tenants.entrySet().iterator()) {

			// The scan caches every tenant seen until a match, so one miss can fill most of the cache;
			// entries are added, never pruned here. It returns null only after a full scan, and the
			// iterator is closed on every path.
			while (iterator.hasNext()) {

				final Map.Entry<TID, Tenant> en = iterator.next();

				// The primary issuer and every alias all map to the same ID, so later lookups by
				// any of them hit the cache.
				issuerLookupCache.put(en.getValue().getIssuer(), en.getKey());

				for (Issuer issuerAlias : en.getValue().getIssuerAliases()) {
					issuerLookupCache.put(issuerAlias, en.getKey());
				}

				Loggers.TENANTS.debug("[TR2002] Cached issuer lookup: tid={} iss={} iss_aliases={} enabled={}", en.getKey(), en.getValue().getIssuer(), en.getValue().getIssuerAliases(), en.getValue().isEnabled());

				// The primary issuer is checked before the aliases; an alias match returns a
				// tenant switched to that alias, not the stored one.
				if (issuer.equals(en.getValue().getIssuer())) {
					return en.getValue();
				}

				if (en.getValue().getIssuerAliases().contains(issuer)) {
					// Match on issuer alias
					return Tenant.switchToIssuerAlias(en.getValue(), issuer);
				}
			}
		}

		return null;
	}


	@Override
	public void getTenants(final Consumer<Tenant> consumer) {

		tenantsMapWorkArounds.clearCacheIfStateless();

		Set<TID> outputTIDs = new HashSet<>();

		// The ID set passes each tenant to the consumer at most once, even if the iteration yields
		// a key more than once.
		tenants.forEach((tid, tenant) -> {

			if (! outputTIDs.contains(tid)) {
				consumer.accept(tenant);
				outputTIDs.add(tid);
			}
		});
	}


	@Override
	public int getTenantCount() {

		tenantsMapWorkArounds.clearCacheIfStateless();

		// The count comes from the EntryCountResolver, whose strategy is logged at init.
		return countResolver.getCount();
	}


	public void register(final TenantRemovedEventListener listener) {
		// The assert is checked only when assertions are enabled.
		assert listener != null;
		tenantRemovedEventListeners.add(listener);
		Loggers.MAIN.debug("[TR1020] Registered tenant removed event listener: " + listener.getClass());
	}


	public boolean unregister(final TenantRemovedEventListener listener) {
		// Returns true only when an equal listener was found and removed.
		for (TenantRemovedEventListener registeredListener: tenantRemovedEventListeners) {
			if (registeredListener.equals(listener)) {
				tenantRemovedEventListeners.remove(listener);
				return true;
			}
		}
		return false;
	}


	public void shutdown() {

		// This stops the cache obtained in init, so init must have run first.
		tenants.stop();

		Loggers.MAIN.info("[TR1001] Shut down tenant registry");
	}


	// Returns the issuer lookup cache size, -1 if not initialised
	int getIssuerLookupCacheSize() {
		// The map is null until init runs.
		if (issuerLookupCache != null) {
			return issuerLookupCache.size();
		} else {
			return -1;
		}
	}
}
