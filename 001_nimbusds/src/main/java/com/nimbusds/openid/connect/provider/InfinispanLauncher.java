package com.nimbusds.openid.connect.provider;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Starts the embedded Infinispan cache manager from the configuration file
 * that the {@link #CONFIG_CTX_PARAMETER_NAME} system property or, if not set,
 * servlet context parameter names and puts it into the servlet context under the
 * {@code EmbeddedCacheManager} class name. Stops it on shutdown.
 */
@ThreadSafe
public class InfinispanLauncher implements ServletContextListener {


	/**
	 * The servlet context parameter name to specify the Infinispan
	 * configuration file.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "infinispan.configurationFile";


	/**
	 * The default Infinispan configuration file.
	 */
	public static final String DEFAULT_CONFIG_FILE = "/WEB-INF/infinispan.xml";


	/**
	 * Fails the web application start with a ProviderException when the file is absent or can't be
	 * read, so later listeners never see a missing cache manager.
	 */
	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		// The system property wins; the context parameter only serves as its default. A blank
		// system property does not fall back to the context parameter, it falls back to the
		// default file below.
		String file = System.getProperty(CONFIG_CTX_PARAMETER_NAME, servletContext.getInitParameter(CONFIG_CTX_PARAMETER_NAME));

		if (file == null || file.isBlank()) {
			file = DEFAULT_CONFIG_FILE;
		}

		EmbeddedCacheManager cacheManager;

		// The trimmed path is resolved against the web application root, but messages show the
		// untrimmed value.
		try (InputStream is = servletContext.getResourceAsStream(file.trim())) {

			// A missing resource yields null rather than an exception, so it is turned into an
			// IOException to share the fatal path below.
			if (is == null) {
				throw new IOException("File not found: " + file);
			}

			cacheManager = new DefaultCacheManager(is);

		} catch (IOException e) {
			String msg = "Couldn't start Infinispan cache manager: " + e.getMessage();
			ProviderLoggers.MAIN.fatal("[OP0013] {}", msg, e);
			throw new ProviderException(msg, e);
		}

		ProviderLoggers.MAIN.info("[OP0014] Started Infinispan cache manager from {}: {}", file, cacheManager.getCacheNames());

		// Stored under the class name; contextDestroyed reads the same key.
		servletContext.setAttribute(EmbeddedCacheManager.class.getName(), cacheManager);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		Object cacheManager = sce.getServletContext().getAttribute(EmbeddedCacheManager.class.getName());

		// The type check also covers a null attribute, when startup failed before the manager was
		// stored.
		if (cacheManager instanceof EmbeddedCacheManager) {
			((EmbeddedCacheManager) cacheManager).stop();
			ProviderLoggers.MAIN.info("[OP0015] Stopped Infinispan cache manager");
		}
	}
}
