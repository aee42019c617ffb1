package com.nimbusds.tenants.manager.spi;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Init context of a tenant registry.
 */
public interface InitContext {


	/**
	 * Returns the Infinispan cache manager.
	 *
	 * @return The cache manager.
	 */
	EmbeddedCacheManager getCacheManager();
}
