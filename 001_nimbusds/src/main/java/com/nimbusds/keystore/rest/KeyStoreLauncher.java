/*
 * On web-app start, builds the Infinispan-backed key store from the global configuration and
 * publishes it to the tenant resolver and the servlet context. contextInitialized needs an
 * EmbeddedCacheManager and a TenantResolver already stored in the servlet context, so the
 * listeners that put them there must run first. In single-tenant mode it then loads the tenant
 * configuration through retrieveSingleTenantConfigurationProperties, which merges the properties
 * file, system properties and the optional JWK set files, and caches it into the default tenant
 * context. Load and parse failures are logged as fatal and rethrown as StoreException.
 */
package com.nimbusds.keystore.rest;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jose.util.IOUtils;
import com.nimbusds.keystore.GlobalConfiguration;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Key store launcher.
 */
public class KeyStoreLauncher implements ServletContextListener {
	
	
	/**
	 * The servlet context parameter name to specify the configuration
	 * properties file.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "keyStore.configurationFile";
	
	
	/**
	 * The servlet context attribute name for the key store.
	 */
	public static final String KEY_STORE_CTX_ATTRIBUTE_NAME = TenantKeyStore.SERVLET_CTX_ATTRIBUTE_NAME;



	/**
	 * Retrieves the single-tenant configuration properties.
	 *
	 * @param servletContext the servlet context to use.
	 *
	 * @return The single-tenant configuration properties.
	 */
	public static Properties retrieveSingleTenantConfigurationProperties(final ServletContext servletContext) {

		Properties props;

		try {
			props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN);

		} catch (Exception e) {

			String msg = "Couldn't retrieve keystore tenant configuration properties: " + e.getMessage();
			Loggers.MAIN.fatal("[KS0302] {}", msg, e);
			throw new StoreException(msg, e);
		}

		// System property names matching any tenant configuration prefix are gathered only for the
		// log line; the merge below copies every system property.
		HashSet<String> overridingSysPropNames = new HashSet<>();

		for (String prefix: TenantConfiguration.PREFIXES) {
			overridingSysPropNames.addAll(PropertyFilter.filterWithPrefix(prefix, System.getProperties()).stringPropertyNames());
		}

		Loggers.MAIN.info("[KS0303] Overriding system properties: {}", overridingSysPropNames);

		// System properties are applied after the file, so a system property wins over a file
		// entry with the same name.
		props.putAll(System.getProperties());

		// Issuer JWK set (file based)

		JWKSet opJWKSetFileBased;

		try {
			opJWKSetFileBased = JWKSetLoader.loadFromInputStream(servletContext.getResourceAsStream("/WEB-INF/jwkSet.json"));

		} catch (JOSEException e) {

			Loggers.MAIN.fatal("[KS0305] {}", e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}

		// A null result is tolerated and means that no issuer JWK set entry is added.
		if (opJWKSetFileBased != null) {
			// The set is stored under a key named after its path, serialised with toString(false),
			// which keeps private key parameters.
			props.setProperty("file:/WEB-INF/jwkSet.json", opJWKSetFileBased.toString(false));
		}

		// Federation JWK set (file based)

		JWKSet federationJWKSetFileBased;

		try {
			federationJWKSetFileBased = JWKSetLoader.loadFromInputStream(servletContext.getResourceAsStream("/WEB-INF/federationJWKSet.json"));

		} catch (JOSEException e) {

			Loggers.MAIN.fatal("[KS0306] {}", e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}

		if (federationJWKSetFileBased != null) {
			// The federation set follows the same pattern, under its own path key.
			props.setProperty("file:/WEB-INF/federationJWKSet.json", federationJWKSetFileBased.toString(false));
		}

		return props;
	}
	
	
	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();
		
		// An earlier listener must store the cache manager under its class name; without it,
		// start-up stops here.
		EmbeddedCacheManager embeddedCacheManager = (EmbeddedCacheManager) servletContext.getAttribute(EmbeddedCacheManager.class.getName());
		
		if (embeddedCacheManager == null) {
			String msg = "[KS0301] Infinispan cache manager not found in servlet context";
			Loggers.MAIN.fatal(msg);
			throw new StoreException(msg);
		}
		
		Loggers.MAIN.info("[KS0300] Infinispan cache manager status: {}", embeddedCacheManager.getStatus());
		
		GlobalConfiguration globalConfig;

		try {
			// The same configuration file is read again later for tenant settings; here, only
			// keyStore.-prefixed system properties override it.
			Properties props  = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN);

			// try-with-resources closes the stream; a missing file gives null and is skipped.
			try (InputStream is = servletContext.getResourceAsStream("/WEB-INF/keyStoreEncJWK.json")) {

				if (is != null) {

					String jwkString;

					try {
						jwkString = IOUtils.readInputStreamToString(is);

					} catch (IOException e) {
						String msg = "Couldn't read /WEB-INF/keyStoreEncJWK.json: " + e.getMessage();
						Loggers.MAIN.fatal("[KS0309] {}", msg, e);
						throw new StoreException(msg, e);
					}

					// A blank file sets no property.
					if (! jwkString.isBlank()) {
						props.setProperty("file:/WEB-INF/keyStoreEncJWK.json", jwkString);
					}
				}
			}

			Properties overriddenProps = PropertyFilter.filterWithPrefix("keyStore.", System.getProperties());
			Loggers.MAIN.info("[KS0307] Overriding system properties: {}", overriddenProps.keySet());
			// Applied after the file and JWK entries, so a keyStore.-prefixed system property
			// overrides a file entry with the same name.
			props.putAll(overriddenProps);

			globalConfig = new GlobalConfiguration(props);
			globalConfig.log();

		} catch (Exception e) {

			String msg = "Couldn't load global key store configuration: " + e.getMessage();
			Loggers.MAIN.fatal("[KS0308] {}", msg, e);
			throw new StoreException(msg, e);
		}
		
		// The key store gets the global encryption JWK and the shared cache manager, and reads
		// bundled resources through servletContext::getResourceAsStream.
		InfinispanKeyStore keyStore = new InfinispanKeyStore(globalConfig.encJWK, embeddedCacheManager, servletContext::getResourceAsStream);

		Loggers.MAIN.info("[KS0304] Started key store");

		// If no resolver is stored under this attribute, the next line throws
		// NullPointerException.
		TenantResolver tenantResolver = (TenantResolver)servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		tenantResolver.setKeyStore(keyStore);
		// Published under the tenant manager's key-store attribute name, so code that reads that
		// attribute finds this store.
		servletContext.setAttribute(KeyStoreLauncher.KEY_STORE_CTX_ATTRIBUTE_NAME, keyStore);

		// Only in single-tenant mode is the tenant configuration loaded and cached here.
		if (! TenantManager.isLoadedMultiTenant()) {

			// Provide tenant context for default, single-tenant case
			TenantContext singleTenantCtx;

			try {
				// Passing null for both arguments asks the resolver for the default context.
				singleTenantCtx = tenantResolver.resolveTenantContext((String) null, null);

			} catch (TenantUnavailableException e) {
				Loggers.MAIN.fatal("[KS0311] {}", e.getMessage(), e);
				throw new StoreException(e.getMessage(), e);
			}

			Properties tenantConfigProps = retrieveSingleTenantConfigurationProperties(servletContext);
			TenantConfiguration config;

			try {
				config = new TenantConfiguration(tenantConfigProps);

			} catch (ConfigurationException e) {
				Loggers.MAIN.fatal("[KS0310] {}", e.getMessage(), e);
				throw new StoreException(e.getMessage(), e);
			}

			config.log();
			// The raw merged properties, including system properties and JWK set file entries, are
			// copied into the tenant context before the parsed configuration is cached into it.
			singleTenantCtx.getTenantProperties().putAll(tenantConfigProps);
			config.cacheInto(singleTenantCtx);
		}
	}
}
