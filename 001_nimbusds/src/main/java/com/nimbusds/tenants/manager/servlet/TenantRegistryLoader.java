package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.tenants.manager.spi.TenantRegistry;

import jakarta.servlet.ServletContext;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Loads the tenants registry of a multi-tenant deployment with
 * {@link ServiceLoader}, initialises it with the Infinispan cache manager of
 * the servlet context and puts it into the servlet context.
 */
public final class TenantRegistryLoader {


	/**
	 * The servlet context attribute name for the tenants registry.
	 */
	public static final String TENANT_REGISTRY_CTX_ATTRIBUTE_NAME = TenantRegistry.class.getName();


	/**
	 * Loads the tenants registry.
	 *
	 * @param servletContext The servlet context, with the Infinispan
	 *                       cache manager.
	 *
	 * @return The initialised tenants registry.
	 *
	 * @throws IllegalStateException If no registry or cache manager is
	 *                               found.
	 */
	public static TenantRegistry load(final ServletContext servletContext) {

		// Only the first registered implementation is used; any others are ignored.
		Iterator<TenantRegistry> it = ServiceLoader.load(TenantRegistry.class).iterator();

		if (! it.hasNext()) {
			throw new IllegalStateException("No " + TenantRegistry.class.getName() + " found");
		}

		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) servletContext.getAttribute(EmbeddedCacheManager.class.getName());

		if (cacheManager == null) {
			throw new IllegalStateException("Infinispan cache manager not found in servlet context");
		}

		TenantRegistry registry = it.next();
		// The init context always returns this same cache manager.
		registry.init(() -> cacheManager);
		// Stored so that contextDestroyed can find the registry and shut it down.
		servletContext.setAttribute(TENANT_REGISTRY_CTX_ATTRIBUTE_NAME, registry);
		return registry;
	}


	/**
	 * Prevents instantiation.
	 */
	private TenantRegistryLoader() { }
}
