package com.nimbusds.tenants.manager;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * Configuration of a single-tenant deployment: the tenant's properties are
 * read from the OpenID Provider configuration file that the
 * {@link #OP_CONFIG_CTX_PARAMETER_NAME} servlet context parameter names,
 * where system properties prefixed "op." override the file values.
 */
public final class Configuration {


	/**
	 * The servlet context parameter name to specify the OpenID Provider
	 * configuration file of a single-tenant deployment.
	 */
	public static final String OP_CONFIG_CTX_PARAMETER_NAME = "op.configurationFile";


	/**
	 * Loads the properties of the single tenant.
	 *
	 * @param servletContext The servlet context.
	 * @param log            The logger.
	 *
	 * @return The properties.
	 *
	 * @throws ConfigurationException If the file couldn't be read.
	 */
	public static Properties loadSingleTenantProperties(final ServletContext servletContext, final Logger log) {

		Properties props;
		try {
			// An IOException becomes the unchecked ConfigurationException, so callers need no
			// checked handling.
			props = ResourceRetriever.getProperties(servletContext, OP_CONFIG_CTX_PARAMETER_NAME, true, log);
		} catch (IOException e) {
			throw new ConfigurationException("Couldn't read the OpenID Provider configuration: " + e.getMessage(), e);
		}

		// This runs after the file is loaded, so a system property replaces a file value with the
		// same key. For example, a system op.issuer wins over op.issuer in the file. System
		// properties without the "op." prefix are not added.
		props.putAll(PropertyFilter.filterWithPrefix("op.", System.getProperties()));
		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private Configuration() { }
}
