/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.thetransactioncompany.util;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;


/**
 * Typed retrieval of configuration values from a {@link Properties}
 * object. Values are trimmed; a blank value counts as absent. The
 * {@code get*} methods throw a {@link PropertyParseException} when the
 * property is absent, the {@code getOpt*} methods return the given
 * default instead. Both throw it when a value is present but invalid.
 * Lists are written as items separated by commas and / or whitespace.
 */
public class PropertyRetriever {


	/**
	 * The properties.
	 */
	private final Properties props;


	/**
	 * If {@code true} a Java system property with the same key overrides
	 * the value in the properties.
	 */
	private final boolean sysPropOverride;


	/**
	 * Creates a new retriever for the specified properties.
	 *
	 * @param props The properties. Must not be {@code null}.
	 */
	public PropertyRetriever(final Properties props) {

		this(props, false);
	}


	/**
	 * Creates a new retriever for the specified properties.
	 *
	 * @param props           The properties. Must not be {@code null}.
	 * @param sysPropOverride If {@code true} a Java system property with
	 *                        the same key overrides the value in the
	 *                        properties.
	 */
	public PropertyRetriever(final Properties props, final boolean sysPropOverride) {

		if (props == null) {
			throw new IllegalArgumentException("The properties must not be null");
		}
		this.props = props;
		this.sysPropOverride = sysPropOverride;
	}


	/**
	 * Returns the trimmed value of a property, a system property taking
	 * precedence when overriding is enabled.
	 *
	 * @param key The property key.
	 *
	 * @return The value, {@code null} if absent or blank.
	 */
	private String lookup(final String key) {

		String value = null;

		if (sysPropOverride) {
			value = System.getProperty(key);
		}

		if (value == null || value.isBlank()) {
			value = props.getProperty(key);
		}

		if (value == null || value.isBlank()) {
			return null;
		}

		return value.trim();
	}


	/**
	 * Returns the trimmed value of a mandatory property.
	 *
	 * @param key The property key.
	 *
	 * @return The value.
	 *
	 * @throws PropertyParseException If the property is absent or blank.
	 */
	private String require(final String key)
		throws PropertyParseException {

		String value = lookup(key);

		if (value == null) {
			throw new PropertyParseException("Missing property", key);
		}

		return value;
	}


	/**
	 * Splits a list value at commas and whitespace.
	 *
	 * @param value The value, not blank.
	 *
	 * @return The items, none blank.
	 */
	private static List<String> split(final String value) {

		List<String> items = new ArrayList<>();

		for (String item: value.split("[\\s,]+")) {
			if (! item.isEmpty()) {
				items.add(item);
			}
		}

		return items;
	}


	/**
	 * Retrieves a mandatory string property.
	 *
	 * @param key The property key.
	 *
	 * @return The trimmed value.
	 *
	 * @throws PropertyParseException If the property is absent.
	 */
	public String getString(final String key)
		throws PropertyParseException {

		return require(key);
	}


	/**
	 * Retrieves an optional string property.
	 *
	 * @param key The property key.
	 * @param def The default value, {@code null} if none.
	 *
	 * @return The trimmed value, or the default if absent.
	 *
	 * @throws PropertyParseException Never for a string; declared for
	 *                                uniformity with the other getters.
	 */
	public String getOptString(final String key, final String def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? value : def;
	}


	/**
	 * Parses an integer value.
	 */
	private static int parseInt(final String key, final String value)
		throws PropertyParseException {

		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid integer property", key, value);
		}
	}


	/**
	 * Retrieves a mandatory integer property.
	 *
	 * @param key The property key.
	 *
	 * @return The value.
	 *
	 * @throws PropertyParseException If the property is absent or not an
	 *                                integer.
	 */
	public int getInt(final String key)
		throws PropertyParseException {

		return parseInt(key, require(key));
	}


	/**
	 * Retrieves an optional integer property.
	 *
	 * @param key The property key.
	 * @param def The default value.
	 *
	 * @return The value, or the default if absent.
	 *
	 * @throws PropertyParseException If the value is not an integer.
	 */
	public int getOptInt(final String key, final int def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? parseInt(key, value) : def;
	}


	/**
	 * Parses a long value.
	 */
	private static long parseLong(final String key, final String value)
		throws PropertyParseException {

		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid long integer property", key, value);
		}
	}


	/**
	 * Retrieves a mandatory long integer property.
	 *
	 * @param key The property key.
	 *
	 * @return The value.
	 *
	 * @throws PropertyParseException If the property is absent or not a
	 *                                long integer.
	 */
	public long getLong(final String key)
		throws PropertyParseException {

		return parseLong(key, require(key));
	}


	/**
	 * Retrieves an optional long integer property.
	 *
	 * @param key The property key.
	 * @param def The default value.
	 *
	 * @return The value, or the default if absent.
	 *
	 * @throws PropertyParseException If the value is not a long integer.
	 */
	public long getOptLong(final String key, final long def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? parseLong(key, value) : def;
	}


	/**
	 * Parses a boolean value, "true" or "false" in any case.
	 */
	private static boolean parseBoolean(final String key, final String value)
		throws PropertyParseException {

		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		throw new PropertyParseException("Invalid boolean property", key, value);
	}


	/**
	 * Retrieves a mandatory boolean property.
	 *
	 * @param key The property key.
	 *
	 * @return The value.
	 *
	 * @throws PropertyParseException If the property is absent or not
	 *                                "true" / "false".
	 */
	public boolean getBoolean(final String key)
		throws PropertyParseException {

		return parseBoolean(key, require(key));
	}


	/**
	 * Retrieves an optional boolean property.
	 *
	 * @param key The property key.
	 * @param def The default value.
	 *
	 * @return The value, or the default if absent.
	 *
	 * @throws PropertyParseException If the value is not "true" /
	 *                                "false".
	 */
	public boolean getOptBoolean(final String key, final boolean def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? parseBoolean(key, value) : def;
	}


	/**
	 * Parses an enumeration constant, matching its name or string form
	 * regardless of case.
	 */
	private static <T extends Enum<T>> T parseEnum(final String key, final String value, final Class<T> enumClass)
		throws PropertyParseException {

		for (T constant: enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value) || constant.toString().equalsIgnoreCase(value)) {
				return constant;
			}
		}

		throw new PropertyParseException("Invalid enum property", key, value);
	}


	/**
	 * Retrieves an optional enumeration property. The value matches a
	 * constant's name or string form regardless of case.
	 *
	 * @param key       The property key.
	 * @param enumClass The enumeration class.
	 * @param def       The default value, {@code null} if none.
	 *
	 * @return The constant, or the default if absent.
	 *
	 * @throws PropertyParseException If the value matches no constant.
	 */
	public <T extends Enum<T>> T getOptEnum(final String key, final Class<T> enumClass, final T def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? parseEnum(key, value, enumClass) : def;
	}


	/**
	 * Parses a list of enumeration constants.
	 */
	private static <T extends Enum<T>> Set<T> parseEnumSet(final String key, final String value, final Class<T> enumClass)
		throws PropertyParseException {

		Set<T> set = EnumSet.noneOf(enumClass);

		for (String item: split(value)) {
			try {
				set.add(parseEnum(key, item, enumClass));
			} catch (PropertyParseException e) {
				throw new PropertyParseException("Invalid enum property", key, value);
			}
		}

		return set;
	}


	/**
	 * Retrieves a mandatory property listing enumeration constants.
	 *
	 * @param key       The property key.
	 * @param enumClass The enumeration class.
	 *
	 * @return The constants.
	 *
	 * @throws PropertyParseException If the property is absent or an item
	 *                                matches no constant.
	 */
	public <T extends Enum<T>> Set<T> getEnumSet(final String key, final Class<T> enumClass)
		throws PropertyParseException {

		return parseEnumSet(key, require(key), enumClass);
	}


	/**
	 * Retrieves an optional property listing enumeration constants.
	 *
	 * @param key       The property key.
	 * @param enumClass The enumeration class.
	 * @param def       The default value, {@code null} if none.
	 *
	 * @return The constants, or the default if absent.
	 *
	 * @throws PropertyParseException If an item matches no constant.
	 */
	public <T extends Enum<T>> Set<T> getOptEnumSet(final String key, final Class<T> enumClass, final Set<T> def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? parseEnumSet(key, value, enumClass) : def;
	}


	/**
	 * Retrieves an optional string list property whose items must be
	 * among the specified accepted values (compared case-sensitively).
	 *
	 * @param key      The property key.
	 * @param accepted The accepted values.
	 * @param def      The default value, {@code null} if none.
	 *
	 * @return The items, or the default if absent.
	 *
	 * @throws PropertyParseException If an item is not accepted.
	 */
	public List<String> getOptEnumStringList(final String key, final List<String> accepted, final List<String> def)
		throws PropertyParseException {

		String value = lookup(key);

		if (value == null) {
			return def;
		}

		List<String> items = split(value);

		for (String item: items) {
			if (! accepted.contains(item)) {
				throw new PropertyParseException("Invalid enum string property: Accepted values are " + accepted, key, value);
			}
		}

		return items;
	}


	/**
	 * Retrieves an optional string list property.
	 *
	 * @param key The property key.
	 * @param def The default value, {@code null} if none.
	 *
	 * @return The items, or the default if absent.
	 *
	 * @throws PropertyParseException Never for a string list; declared
	 *                                for uniformity with the other
	 *                                getters.
	 */
	public List<String> getOptStringList(final String key, final List<String> def)
		throws PropertyParseException {

		String value = lookup(key);

		return value != null ? split(value) : def;
	}


	/**
	 * Retrieves an optional string list given as several properties that
	 * share a key prefix, one item each, for example "contacts.1",
	 * "contacts.2". The items are ordered by the key part after the
	 * prefix, numerically where both parts are numbers. Blank values are
	 * skipped.
	 *
	 * @param prefix The key prefix.
	 * @param def    The default value, {@code null} if none.
	 *
	 * @return The items, or the default if there are none.
	 *
	 * @throws PropertyParseException Never for a string list; declared
	 *                                for uniformity with the other
	 *                                getters.
	 */
	public List<String> getOptStringListMulti(final String prefix, final List<String> def)
		throws PropertyParseException {

		TreeMap<String, String> entries = new TreeMap<>((a, b) -> {
			String sa = a.substring(prefix.length());
			String sb = b.substring(prefix.length());
			if (sa.matches("\\d{1,18}") && sb.matches("\\d{1,18}")) {
				int c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
				if (c != 0) {
					return c;
				}
			}
			return sa.compareTo(sb);
		});

		for (String key: props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				entries.put(key, null);
			}
		}

		if (sysPropOverride) {
			for (String key: System.getProperties().stringPropertyNames()) {
				if (key.startsWith(prefix)) {
					entries.put(key, null);
				}
			}
		}

		List<String> items = new ArrayList<>();

		for (String key: entries.keySet()) {
			String value = lookup(key);
			if (value != null) {
				items.add(value);
			}
		}

		return items.isEmpty() ? def : items;
	}


	/**
	 * Retrieves an optional URI property.
	 *
	 * @param key The property key.
	 * @param def The default value, {@code null} if none.
	 *
	 * @return The URI, or the default if absent.
	 *
	 * @throws PropertyParseException If the value is not a valid URI.
	 */
	public URI getOptURI(final String key, final URI def)
		throws PropertyParseException {

		String value = lookup(key);

		if (value == null) {
			return def;
		}

		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			throw new PropertyParseException("Invalid URI property: " + e.getMessage(), key, value);
		}
	}
}
