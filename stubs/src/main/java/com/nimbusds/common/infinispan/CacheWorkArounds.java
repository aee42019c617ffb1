/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.infinispan;


import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.configuration.cache.StoreConfiguration;
import org.infinispan.context.Flag;

import net.jcip.annotations.ThreadSafe;


/**
 * Work-arounds for an Infinispan cache, chosen from its configuration.
 *
 * <p>A cache is stateless when it runs in local (not clustered) mode in
 * front of a shared store: other server nodes may change the store, so
 * the entries held in memory can be stale and the memory is cleared
 * (without touching the store) before reads and writes.
 */
@ThreadSafe
public class CacheWorkArounds<K, V> {


	/**
	 * The cache.
	 */
	private final Cache<K, V> cache;


	/**
	 * {@code true} if the cache is stateless.
	 */
	private final boolean stateless;


	/**
	 * {@code true} if the cache is in invalidation mode.
	 */
	private final boolean invalidation;


	/**
	 * Creates new work-arounds for the specified cache.
	 *
	 * @param cache The Infinispan cache. Must not be {@code null}.
	 */
	public CacheWorkArounds(final Cache<K, V> cache) {

		this(cache, null);
	}


	/**
	 * Creates new work-arounds for the specified cache, logging the
	 * detected mode.
	 *
	 * @param cache The Infinispan cache. Must not be {@code null}.
	 * @param log   The logger, {@code null} if none.
	 */
	public CacheWorkArounds(final Cache<K, V> cache, final Logger log) {

		if (cache == null) {
			throw new IllegalArgumentException("The cache must not be null");
		}
		this.cache = cache;

		Configuration config = cache.getCacheConfiguration();

		invalidation = config.clustering().cacheMode().isInvalidation();

		boolean sharedStore = false;
		for (StoreConfiguration store: config.persistence().stores()) {
			sharedStore = sharedStore || store.shared();
		}
		stateless = ! config.clustering().cacheMode().isClustered() && sharedStore;

		if (log != null) {
			log.info("Infinispan cache {}: mode={} stateless={}", cache.getName(),
				config.clustering().cacheMode(), stateless);
		}
	}


	/**
	 * Returns {@code true} if the cache is in invalidation mode.
	 *
	 * @return {@code true} for invalidation mode, else {@code false}.
	 */
	public boolean isInvalidation() {

		return invalidation;
	}


	/**
	 * Clears the entries held in memory if the cache is stateless, so the
	 * next read goes to the store. The store is not touched.
	 */
	public void clearCacheIfStateless() {

		if (stateless) {
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE).clear();
		}
	}
}
