package com.nimbusds.openid.connect.provider.spi;

import com.nimbusds.openid.connect.provider.ProviderException;

import java.io.InputStream;
import java.util.Objects;

import jakarta.servlet.ServletContext;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Initialisation context for pluggable services, backed by the servlet
 * context of the web application.
 */
@ThreadSafe
public class ServletInitContext implements InitContext {


	/**
	 * The servlet context.
	 */
	private final ServletContext servletContext;


	/**
	 * Creates a new servlet based initialisation context.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 */
	public ServletInitContext(final ServletContext servletContext) {

		// Fails at construction rather than at the first resource or cache manager lookup.
		this.servletContext = Objects.requireNonNull(servletContext);
	}


	/**
	 * Returns the servlet context.
	 *
	 * @return The servlet context.
	 */
	public ServletContext getServletContext() {

		return servletContext;
	}


	@Override
	public @Nullable InputStream getResourceAsStream(final String path) {

		// Resolved against the web application root, so "/WEB-INF/x.properties" finds the file
		// in the WEB-INF folder.
		return servletContext.getResourceAsStream(path);
	}


	/**
	 * Returns the Infinispan cache manager, which the cache manager
	 * launcher stores as a servlet context attribute named after the
	 * {@link EmbeddedCacheManager} class.
	 *
	 * @return The Infinispan cache manager.
	 *
	 * @throws ProviderException If no cache manager is set.
	 */
	@Override
	public EmbeddedCacheManager getInfinispanCacheManager() {

		// The attribute key is the fully qualified class name, so the launcher must store the
		// manager under exactly that name.
		Object attribute = servletContext.getAttribute(EmbeddedCacheManager.class.getName());

		// instanceof is false for null as well, so an unset attribute and a value of another type
		// both reach the exception.
		if (attribute instanceof EmbeddedCacheManager cacheManager) {
			return cacheManager;
		}

		// ProviderException must be unchecked, since the interface method declares no exception.
		throw new ProviderException("Missing servlet context attribute: " + EmbeddedCacheManager.class.getName());
	}
}
