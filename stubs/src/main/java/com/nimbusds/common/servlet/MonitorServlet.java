/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.servlet;


import java.util.Properties;

import com.nimbusds.common.config.ConfigurationException;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import net.jcip.annotations.Immutable;


/**
 * Monitoring web API. Only its configuration is used by this program.
 */
public class MonitorServlet {


	/**
	 * Monitoring web API configuration.
	 *
	 * <ul>
	 *     <li>"monitor.apiAccessToken" - the bearer access token for the
	 *         monitoring web API, at least 32 characters, none (API
	 *         disabled) if not set.
	 * </ul>
	 */
	@Immutable
	public static class Configuration {


		/**
		 * The minimum access token length.
		 */
		private static final int MIN_TOKEN_LENGTH = 32;


		/**
		 * The access token, {@code null} if not set.
		 */
		public final String apiAccessToken;


		/**
		 * Creates a new monitoring web API configuration from the
		 * specified properties; Java system properties override them.
		 *
		 * @param props The properties. Must not be {@code null}.
		 *
		 * @throws ConfigurationException On an invalid property, with
		 *                                the
		 *                                {@link PropertyParseException}
		 *                                as cause.
		 */
		public Configuration(final Properties props)
			throws ConfigurationException {

			PropertyRetriever pr = new PropertyRetriever(props, true);

			try {
				apiAccessToken = pr.getOptString("monitor.apiAccessToken", null);

				if (apiAccessToken != null && apiAccessToken.length() < MIN_TOKEN_LENGTH) {
					throw new PropertyParseException("The monitor API access token must be at least " +
						MIN_TOKEN_LENGTH + " characters long", "monitor.apiAccessToken");
				}

			} catch (PropertyParseException e) {
				throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
			}
		}
	}
}
