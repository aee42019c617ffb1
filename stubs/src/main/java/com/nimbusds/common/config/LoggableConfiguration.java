/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.config;


/**
 * Configuration that can write its effective settings to the log.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the configuration settings.
	 */
	void log();
}
