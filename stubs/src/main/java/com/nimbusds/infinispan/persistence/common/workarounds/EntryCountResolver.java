/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.common.workarounds;


import net.jcip.annotations.ThreadSafe;

import org.infinispan.Cache;
import org.infinispan.context.Flag;


/**
 * Counts the entries of an Infinispan cache by the strategy that suits
 * its configuration: a cache without a store counts its memory only, a
 * cache with a store asks the store as well.
 */
@ThreadSafe
public class EntryCountResolver {


	/**
	 * The entry count strategies.
	 */
	public enum Strategy {


		/**
		 * Counts the entries in memory, the cache has no store.
		 */
		IN_MEMORY,


		/**
		 * Counts the entries in memory and in the store.
		 */
		WITH_STORE
	}


	/**
	 * The cache.
	 */
	private final Cache<?, ?> cache;


	/**
	 * The selected strategy.
	 */
	private final Strategy strategy;


	/**
	 * Creates a new entry count resolver for the specified cache.
	 *
	 * @param cache The Infinispan cache. Must not be {@code null}.
	 */
	public EntryCountResolver(final Cache<?, ?> cache) {
		this.cache = cache;
		strategy = cache.getCacheConfiguration().persistence().usingStores() ? Strategy.WITH_STORE : Strategy.IN_MEMORY;
	}


	/**
	 * Returns the selected strategy.
	 *
	 * @return The strategy.
	 */
	public Strategy getStrategy() {
		return strategy;
	}


	/**
	 * Returns the current entry count.
	 *
	 * @return The entry count.
	 */
	public int getCount() {
		if (Strategy.IN_MEMORY.equals(strategy)) {
			return cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).size();
		}
		return cache.size();
	}
}
