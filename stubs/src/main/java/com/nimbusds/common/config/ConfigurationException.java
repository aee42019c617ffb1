/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.config;


/**
 * Unchecked exception for a missing or invalid configuration.
 */
public class ConfigurationException extends RuntimeException {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The message.
	 */
	public ConfigurationException(final String message) {

		super(message);
	}


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public ConfigurationException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
