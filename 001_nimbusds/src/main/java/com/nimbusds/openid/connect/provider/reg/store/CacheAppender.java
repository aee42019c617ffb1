package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.openid.connect.provider.reg.ClientInformationAppender;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import org.infinispan.Cache;

/**
 * Cache appender.
 */
class CacheAppender implements ClientInformationAppender {
	
	
	/**
	 * The target cache.
	 */
	private final Cache<ClientIDWithTID, OIDCClientInformation> cache;
	
	
	/**
	 * The client information counter.
	 */
	private int count = 0;
	
	
	/**
	 * Creates a new cache appender.
	 *
	 * @param cache The target cache. Must not be {@code null}.
	 */
	public CacheAppender(final Cache<ClientIDWithTID, OIDCClientInformation> cache) {
		if (cache == null) {
			throw new IllegalArgumentException("The cache must not be null");
		}
		this.cache = cache;
	}
	
	
	@Override
	public void append(final OIDCClientInformation entry) {
		// The count is taken before the put and is not synchronized, so it counts append calls,
		// not confirmed cache writes.
		count++;
		// The put is asynchronous and its result is not awaited, so an entry may not yet be
		// visible in the cache when append returns. Keys carry no tenant ID.
		cache.putAsync(new ClientIDWithTID(entry.getID()), entry);
	}
	
	
	/**
	 * Returns the count of the appended entries.
	 *
	 * @return The entry count.
	 */
	public int getCount() {
		return count;
	}
}
