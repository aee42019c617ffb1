package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.tenants.manager.Configuration;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.spi.TenantRegistry;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the tenant manager: for a multi-tenant deployment loads the tenant
 * registry, for a single-tenant deployment creates the tenant from its
 * {@link Configuration}. Puts the tenant resolver into the servlet context.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The servlet context attribute name for the tenant resolver.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getName();


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		TenantResolver resolver;

		// Follows the flag computed once in TenantManager.
		if (TenantManager.isLoadedMultiTenant()) {

			// Throws IllegalStateException when no registry or no cache manager is found, which
			// stops startup.
			TenantRegistry registry = TenantRegistryLoader.load(servletContext);
			resolver = new TenantResolver(registry);
			LOG.info("[TM0000] Multi-tenant deployment, tenant registry: {}", registry.getClass().getName());

		} else {

			Tenant tenant;
			try {
				// A missing or invalid op.issuer throws IllegalArgumentException. It is rethrown
				// as ConfigurationException with the same message.
				tenant = new Tenant(Configuration.loadSingleTenantProperties(servletContext, LOG));
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException(e.getMessage(), e);
			}

			resolver = new TenantResolver(tenant);
			LOG.info("[TM0001] Single-tenant deployment, issuer: {}", tenant.getIssuer());
		}

		// Reached only when one of the branches succeeded.
		servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, resolver);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		// Only TenantRegistryLoader sets this attribute. In a single-tenant deployment it is
		// absent, the instanceof check fails, and nothing is shut down.
		Object registry = sce.getServletContext().getAttribute(TenantRegistryLoader.TENANT_REGISTRY_CTX_ATTRIBUTE_NAME);

		if (registry instanceof TenantRegistry) {
			((TenantRegistry) registry).shutdown();
		}
	}
}
