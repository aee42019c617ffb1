/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.thetransactioncompany.util;


import java.util.Properties;


/**
 * Selects properties by key.
 */
public final class PropertyFilter {


	/**
	 * Returns the properties whose keys start with the specified prefix.
	 * Keys and values are kept as they are.
	 *
	 * @param prefix The key prefix.
	 * @param props  The properties to filter.
	 *
	 * @return A new properties object with the matching entries.
	 */
	public static Properties filterWithPrefix(final String prefix, final Properties props) {

		Properties out = new Properties();

		for (String key: props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				out.setProperty(key, props.getProperty(key));
			}
		}

		return out;
	}


	/**
	 * Prevents instantiation.
	 */
	private PropertyFilter() {}
}
