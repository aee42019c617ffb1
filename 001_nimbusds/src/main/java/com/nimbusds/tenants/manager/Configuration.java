package com.nimbusds.tenants.manager;

import com.nimbusds.common.config.ConfigurationException;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Tenant manager configuration, from the {@link #FILE} properties file,
 * where system properties with the same names override the file values.
 *
 * <ul>
 *     <li>{@code tenants.enable} - {@code true} for a multi-tenant
 *         deployment, with the tenants registry; {@code false} (the
 *         default) for a single tenant.
 * </ul>
 */
@Immutable
public final class Configuration {


	/**
	 * The configuration file.
	 */
	public static final String FILE = "/WEB-INF/tenants.properties";


	/**
	 * {@code true} for a multi-tenant deployment.
	 */
	public final boolean enable;


	/**
	 * Creates a new tenant manager configuration.
	 *
	 * @param props The configuration properties.
	 *
	 * @throws ConfigurationException On an illegal property value.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {

		try {
			enable = new PropertyRetriever(props, true).getOptBoolean("tenants.enable", false);
		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
}
