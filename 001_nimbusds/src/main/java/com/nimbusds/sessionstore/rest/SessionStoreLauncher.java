package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.Loggers;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.InfinispanSubjectSessionStore;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Subject session store launcher. Starts the store with the Infinispan cache
 * manager found in the servlet context and puts the store into the servlet
 * context under {@link #STORE_CTX_ATTRIBUTE_NAME}.
 *
 * <p>The {@link InternalConfiguration} is read from the optional properties
 * file named by the {@link #CONFIG_CTX_PARAMETER_NAME} servlet context
 * parameter, system properties overriding it.
 */
public class SessionStoreLauncher implements ServletContextListener {


	/**
	 * The servlet context attribute name for the subject session store.
	 */
	public static final String STORE_CTX_ATTRIBUTE_NAME = SubjectSessionStore.class.getName();


	/**
	 * The servlet context parameter name of the optional configuration
	 * properties file.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "sessionStore.configurationFile";


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		// The cache manager must already be in the servlet context under the EmbeddedCacheManager
		// class name when this listener runs. Without it, startup stops with SS0200.
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) servletContext.getAttribute(EmbeddedCacheManager.class.getName());

		if (cacheManager == null) {
			String msg = "[SS0200] Infinispan cache manager not found in servlet context";
			Loggers.MAIN.fatal(msg);
			throw new StoreException(msg);
		}

		InternalConfiguration config;

		// Any failure, in reading the file or in building the configuration, is logged as SS0201.
		// It then propagates out of contextInitialized as a StoreException.
		try {
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, false, Loggers.MAIN);
			config = new InternalConfiguration(props);
			config.log();

		} catch (Exception e) {
			String msg = "Couldn't load the subject session store configuration: " + e.getMessage();
			Loggers.MAIN.fatal("[SS0201] {}", msg, e);
			throw new StoreException(msg, e);
		}

		SubjectSessionStore store;

		try {
			// Start failures are wrapped the same way, with SS0202.
			store = new InfinispanSubjectSessionStore(cacheManager, config);

		} catch (Exception e) {
			String msg = "Couldn't start the subject session store: " + e.getMessage();
			Loggers.MAIN.fatal("[SS0202] {}", msg, e);
			throw new StoreException(msg, e);
		}

		// The store is published only after it has started. On any failure above, the attribute
		// stays unset.
		servletContext.setAttribute(STORE_CTX_ATTRIBUTE_NAME, store);

		Loggers.MAIN.info("[SS0203] Started subject session store");
	}
}
