/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.config;


import java.util.Properties;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import net.jcip.annotations.Immutable;


/**
 * Monitoring configuration.
 *
 * <ul>
 *     <li>"monitor.entryCountCacheTimeout" - the time in seconds to keep a
 *         computed cache entry count before computing it again, zero or
 *         more, 60 if not set.
 * </ul>
 */
@Immutable
public class MonitorConfiguration {


	/**
	 * The entry count cache timeout, in seconds.
	 */
	public final int entryCountCacheTimeout;


	/**
	 * Creates a new monitoring configuration from the specified
	 * properties; Java system properties override them.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a missing or invalid property,
	 *                                with the
	 *                                {@link PropertyParseException} as
	 *                                cause.
	 */
	public MonitorConfiguration(final Properties props)
		throws ConfigurationException {

		PropertyRetriever pr = new PropertyRetriever(props, true);

		try {
			entryCountCacheTimeout = pr.getOptInt("monitor.entryCountCacheTimeout", 60);

			if (entryCountCacheTimeout < 0) {
				throw new PropertyParseException("The entry count cache timeout must not be negative",
					"monitor.entryCountCacheTimeout", String.valueOf(entryCountCacheTimeout));
			}

		} catch (PropertyParseException e) {
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
}
