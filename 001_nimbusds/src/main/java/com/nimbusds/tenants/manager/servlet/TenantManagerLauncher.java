package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.tenants.manager.Configuration;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.spi.TenantRegistry;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the tenant manager: reads the {@link Configuration} and, for a
 * multi-tenant deployment, loads the tenants registry; for a single-tenant
 * deployment, creates the tenant from the OpenID Provider configuration
 * file that the {@link #OP_CONFIG_CTX_PARAMETER_NAME} servlet context
 * parameter names, where system properties prefixed "op." override the file
 * values. Puts the tenant resolver into the servlet context.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The servlet context attribute name for the tenant resolver.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getName();


	/**
	 * The servlet context parameter name to specify the OpenID Provider
	 * configuration file of a single-tenant deployment.
	 */
	public static final String OP_CONFIG_CTX_PARAMETER_NAME = "op.configurationFile";


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		Properties props = new Properties();

		try (InputStream is = servletContext.getResourceAsStream(Configuration.FILE)) {
			if (is != null) {
				props.load(is);
			}
		} catch (IOException e) {
			throw new ConfigurationException("Couldn't read " + Configuration.FILE + ": " + e.getMessage(), e);
		}

		Configuration config = new Configuration(props);

		TenantResolver resolver;

		if (config.enable) {

			TenantRegistry registry = TenantRegistryLoader.load(servletContext);
			resolver = new TenantResolver(registry);
			LOG.info("[TM0000] Multi-tenant deployment, tenants registry: {}", registry.getClass().getName());

		} else {

			Properties opProps;
			try {
				opProps = ResourceRetriever.getProperties(servletContext, OP_CONFIG_CTX_PARAMETER_NAME, true, LOG);
			} catch (IOException e) {
				throw new ConfigurationException("Couldn't read the OpenID Provider configuration: " + e.getMessage(), e);
			}

			opProps.putAll(PropertyFilter.filterWithPrefix("op.", System.getProperties()));

			Tenant tenant;
			try {
				tenant = new Tenant(opProps);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException(e.getMessage(), e);
			}

			resolver = new TenantResolver(tenant);
			LOG.info("[TM0001] Single-tenant deployment, issuer: {}", tenant.getIssuer());
		}

		TenantManager.setLoadedMultiTenant(config.enable);
		servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, resolver);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		Object registry = sce.getServletContext().getAttribute(TenantRegistryLoader.TENANT_REGISTRY_CTX_ATTRIBUTE_NAME);

		if (registry instanceof TenantRegistry) {
			((TenantRegistry) registry).shutdown();
		}
	}
}
