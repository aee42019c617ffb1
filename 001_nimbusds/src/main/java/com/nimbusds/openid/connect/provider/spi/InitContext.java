package com.nimbusds.openid.connect.provider.spi;

import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Context for the initialisation of pluggable services, passed to
 * {@link Lifecycle#init}.
 */
public interface InitContext {


	/**
	 * Returns the resource at the specified path as an input stream,
	 * for example a configuration file.
	 *
	 * @param path The resource path, relative to the web application
	 *             root, e.g. {@code /WEB-INF/myPlugin.properties}. Must
	 *             begin with a slash. Must not be {@code null}.
	 *
	 * @return The resource as an input stream, {@code null} if no
	 *         resource exists at the path.
	 */
	@Nullable InputStream getResourceAsStream(final String path);


	/**
	 * Returns the Infinispan cache manager of the server, for services
	 * that keep state in Infinispan maps.
	 *
	 * @return The Infinispan cache manager.
	 */
	EmbeddedCacheManager getInfinispanCacheManager();
}
