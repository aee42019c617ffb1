/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.thetransactioncompany.util;


/**
 * Thrown when a configuration property is missing or its value is
 * invalid. Carries the key and, where known, the offending value.
 */
public class PropertyParseException extends Exception {


	private static final long serialVersionUID = 1L;


	/**
	 * The property key.
	 */
	private final String propertyKey;


	/**
	 * The property value, {@code null} if not known.
	 */
	private final String propertyValue;


	/**
	 * Creates a new property parse exception.
	 *
	 * @param message     The message.
	 * @param propertyKey The property key.
	 */
	public PropertyParseException(final String message, final String propertyKey) {

		this(message, propertyKey, null);
	}


	/**
	 * Creates a new property parse exception.
	 *
	 * @param message       The message.
	 * @param propertyKey   The property key.
	 * @param propertyValue The property value, {@code null} if not known.
	 */
	public PropertyParseException(final String message, final String propertyKey, final String propertyValue) {

		super(message);
		this.propertyKey = propertyKey;
		this.propertyValue = propertyValue;
	}


	/**
	 * Returns the key of the property.
	 *
	 * @return The property key.
	 */
	public String getPropertyKey() {

		return propertyKey;
	}


	/**
	 * Returns the value of the property.
	 *
	 * @return The property value, {@code null} if not known (for
	 *         example a missing property).
	 */
	public String getPropertyValue() {

		return propertyValue;
	}
}
