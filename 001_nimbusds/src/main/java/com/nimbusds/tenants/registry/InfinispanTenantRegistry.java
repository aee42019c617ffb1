/*
 * Keeps tenants in an Infinispan cache keyed by tenant ID, and uses put and replace to stop two
 * tenant IDs from sharing one main issuer. init must run before any other method: it fetches the
 * cache, rejects invalidation mode, and creates the entry counter and the local issuer-to-ID map.
 * Most map operations first call clearCacheIfStateless. Issuer lookups check the local map and
 * fall back to a full scan that refills it. Removal notifies the registered listeners only when a
 * tenant was actually removed.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;

/**
 * Infinispan-based tenant registry.
 *
 * @see TenantRegistry
 */
@ThreadSafe
public class InfinispanTenantRegistry implements TenantRegistry {


	/**
	 * The name of the Infinispan tenant map configuration.
	 */
	public static final String MAP_NAME = "tenantRegistry.tenants";


	/**
	 * The Infinispan distributed tenant map.
	 */
	private Cache<TID,Tenant> tenants;


	/**
	 * Tenant map workarounds.
	 */
	private CacheWorkArounds<TID, Tenant> tenantsMapWorkArounds;


	/**
	 * Helper for resolving the entry count of a map with loader that
	 * needs a workaround.
	 */
	private EntryCountResolver countResolver;


	/**
	 * Non-persistent, non-distributed local cache of tenant main issuers
	 * to tenant IDs.
	 */
	private Map<Issuer,TID> issuerLookupCache;


	/**
	 * The tenant removed event listeners.
	 */
	private final Set<TenantRemovedEventListener> tenantRemovedEventListeners = new CopyOnWriteArraySet<>();


	/**
	 * Must be called once before use; every other method reads the fields assigned here.
	 */
	public void init(final InitContext initContext) {

		tenants = initContext.getCacheManager().getCache(MAP_NAME);

		tenantsMapWorkArounds = new CacheWorkArounds<>(tenants, Loggers.MAIN);

		// Throws instead of returning, so a registry on an invalidation-mode cache is never left
		// half set up.
		if (tenantsMapWorkArounds.isInvalidation()) {
			String msg = "Tenant registry: Infinispan invalidation mode not supported";
			Loggers.MAIN.fatal("[TR1002] {}", msg);
			throw new RuntimeException(msg);
		}

		countResolver = new EntryCountResolver(tenants);

		// The issuer map starts empty and lives only in this instance, so each node fills its own
		// through getTenant(Issuer).
		issuerLookupCache = new ConcurrentHashMap<>();

		Loggers.MAIN.info("[TR1000] Initialized tenant registry");
	}


	@Override
	public void put(final Tenant tenant)
		throws TIDConflictException, IssuerConflictException {

		// Check issuer first
		if (getTenant(tenant.getIssuer()) != null) {
			// The issuer check runs before the ID insert, so a tenant whose issuer is already
			// taken is rejected even when its ID is new; the check may scan every entry.
			throw new IssuerConflictException(tenant.getIssuer());
		}

		tenantsMapWorkArounds.clearCacheIfStateless();

		// Put
		if (tenants.putIfAbsent(tenant.getTenantID(), tenant) != null) {
			// putIfAbsent returns the tenant already stored under the ID, which stays unchanged
			// when this exception is thrown.
			throw new TIDConflictException(tenant.getTenantID());
		}

		Loggers.TENANTS.info("[TR2000] Registered tenant: tid={} iss={} enabled={}",
			tenant.getTenantID(),
			tenant.getIssuer(),
			tenant.isEnabled());
	}


	@Override
	public boolean replace(final Tenant tenant)
		throws IssuerConflictException {

		Tenant existingTenantForIssuer = getTenant(tenant.getIssuer());

		// A tenant that keeps its own issuer passes: replacing tenant A, whose issuer X already
		// maps to A, is allowed, while X mapped to tenant B throws.
		if (existingTenantForIssuer != null && ! existingTenantForIssuer.getTenantID().equals(tenant.getTenantID())) {
			// Issuer taken
			throw new IssuerConflictException(tenant.getIssuer());
		}

		tenantsMapWorkArounds.clearCacheIfStateless();

		// replace stores nothing and returns null when no tenant has this ID, so false means
		// nothing changed.
		if (tenants.replace(tenant.getTenantID(), tenant) == null) {
			return false;
		}

		Loggers.TENANTS.info("[TR2003] Replaced tenant: tid={} iss={} enabled={}",
			tenant.getTenantID(),
			tenant.getIssuer(),
			tenant.isEnabled());

		return true;
	}


	@Override
	public Tenant remove(final TID tenantID) {

		tenantsMapWorkArounds.clearCacheIfStateless();

		Tenant tenant = tenants.remove(tenantID);

		if (tenant != null) {
			Loggers.TENANTS.info("[TR2001] Removed tenant: tid={} iss={} enabled={}",
				tenant.getTenantID(),
				tenant.getIssuer(),
				tenant.isEnabled());
			// The issuer map is not updated here; its stale entry is found and dropped on the next
			// lookup of that issuer.
			tenantRemovedEventListeners.forEach(l -> l.onTenantRemoved(tenantID));
		}

		return tenant;
	}


	@Override
	public @Nullable Tenant getTenant(final TID tenantID) {

		tenantsMapWorkArounds.clearCacheIfStateless();

		return tenants.get(tenantID);
	}


	public @Nullable Tenant getTenant(final Issuer mainIssuer) {

		// Check cache first

		TID tid = issuerLookupCache.get(mainIssuer);

		if (tid != null) {

			Tenant tenant = tenants.get(tid);

			// The cached ID is checked against the current tenant's issuer because that tenant may
			// have been removed or replaced with a new issuer; remove(key, value) drops the entry
			// only while it still points to this ID.
			if (tenant != null && tenant.getIssuer().equals(mainIssuer)) {
				return tenant;
			} else {
				// Remove obsolete entry
				issuerLookupCache.remove(mainIssuer, tid);
			}
		}

		// Lookup by iterating
		Tenant matchingTenant = null;

		// The scan caches every tenant's issuer, not just the wanted one, so later lookups of
		// other issuers skip the scan. It keeps iterating after a match and returns null when none
		// matches. The try block closes the iterator.
		try (CloseableIterator<Map.Entry<TID, Tenant>> iterator = tenants.entrySet().iterator()) {
			while (iterator.hasNext()) {
				Map.Entry<TID, Tenant> entry = iterator.next();

				issuerLookupCache.put(entry.getValue().getIssuer(), entry.getKey());
				Loggers.TENANTS.debug("[TR2002] Cached issuer lookup: tid={} iss={} enabled={}",
					entry.getKey(),
					entry.getValue().getIssuer(),
					entry.getValue().isEnabled());

				if (mainIssuer.equals(entry.getValue().getIssuer())) {
					matchingTenant = entry.getValue();
				}
			}
		}

		return matchingTenant; // may be null
	}


	/**
	 * With only an ID or only an issuer it delegates to the matching lookup, and with neither it
	 * returns null. With both, the issuer must be the tenant's main issuer or an allowed alias; an
	 * alias gives a copy switched to that alias.
	 */
	public @Nullable Tenant getTenant(final @Nullable TID tid, final @Nullable Issuer issuer) {

		if (tid != null && issuer == null) {
			return getTenant(tid);
		} else if (tid == null && issuer != null) {
			return getTenant(issuer);
		} else if (tid != null && issuer != null) {
			// We have both
			Tenant tenantByID = getTenant(tid);

			if (tenantByID == null) {
				return null;
			}

			if (tenantByID.getIssuer().equals(issuer)) {
				// OK
				return tenantByID;
			} else if (tenantByID.getIssuerAliases().isAllowed(issuer)) {
				// Switch to issuer alias
				return Tenant.switchToIssuerAlias(tenantByID, issuer);
			} else {
				return null;
			}
		}

		return null;
	}


	@Override
	public void getTenants(final Consumer<Tenant> consumer) {

		tenantsMapWorkArounds.clearCacheIfStateless();

		Set<TID> outputTIDs = new HashSet<>();

		// A tenant ID seen twice during the iteration is passed to the consumer only once.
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

		return countResolver.getCount();
	}


	/**
	 * Registers the specified tenant removed event listener.
	 *
	 * @param listener The listener to add. Must not be {@code null}.
	 */
	public void register(final TenantRemovedEventListener listener) {

		// Only checked when assertions are enabled; otherwise a null is added to the set.
		assert listener != null;

		tenantRemovedEventListeners.add(listener);
		Loggers.MAIN.debug("[TR1020] Registered tenant removed event listener: {}", listener.getClass());

	}


	/**
	 * Unregisters the specified tenant removed event listener.
	 *
	 * @param listener The listener to remove. Must not be {@code null}.
	 */
	public boolean unregister(final TenantRemovedEventListener listener) {
		// Returns true only if the listener was registered.
		return tenantRemovedEventListeners.remove(listener);
	}


	public void shutdown() {

		tenants.stop();
		Loggers.MAIN.info("[TR1001] Shut down tenant registry");
	}


	/**
	 * Returns -1 before init, which tells an uninitialised registry apart from an empty map.
	 */
	int getIssuerLookupCacheSize() {

		if (issuerLookupCache != null) {
			return issuerLookupCache.size();
		}

		return -1;
	}
}
