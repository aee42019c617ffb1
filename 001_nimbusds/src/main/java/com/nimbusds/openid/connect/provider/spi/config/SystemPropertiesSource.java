package com.nimbusds.openid.connect.provider.spi.config;

import java.util.Properties;

/**
 * Service provider interface for a source of additional system
 * properties, loaded with {@link java.util.ServiceLoader} at startup.
 */
public interface SystemPropertiesSource {


	/**
	 * Returns the properties to add to the system properties.
	 *
	 * @return The properties, empty or {@code null} if none.
	 */
	Properties getProperties();
}
