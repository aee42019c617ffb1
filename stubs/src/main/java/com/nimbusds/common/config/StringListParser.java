/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.config;


import java.util.ArrayList;
import java.util.List;


/**
 * Parser of string lists in configuration values, with items separated
 * by commas and / or whitespace.
 */
public final class StringListParser {


	/**
	 * Parses a string list.
	 *
	 * @param s The string to parse, {@code null} or blank for an empty
	 *          list.
	 *
	 * @return The items, in order, none blank; empty if none.
	 */
	public static List<String> parse(final String s) {

		List<String> items = new ArrayList<>();

		if (s == null) {
			return items;
		}

		for (String item: s.split("[\\s,]+")) {
			if (! item.isEmpty()) {
				items.add(item);
			}
		}

		return items;
	}


	/**
	 * Prevents instantiation.
	 */
	private StringListParser() {}
}
