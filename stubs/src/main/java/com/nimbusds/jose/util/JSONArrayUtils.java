/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.text.ParseException;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.parser.JSONParser;


/**
 * JSON array helper methods. Parsing and serialisation are handed to
 * json-smart; JSON arrays are represented as {@code List<Object>}.
 */
public class JSONArrayUtils {


	/**
	 * The json-smart parser mode: RFC 4627 with integer numbers parsed
	 * as {@code Long}.
	 */
	static final int PARSER_MODE = JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE;


	/**
	 * Parses a JSON array.
	 *
	 * @param s The JSON array string to parse. Must not be {@code null}.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If the string isn't a valid JSON array.
	 */
	public static List<Object> parse(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON array string must not be null", 0);
		}

		Object o;
		try {
			o = new JSONParser(PARSER_MODE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON array: " + e.getMessage(), 0);
		}

		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		throw new ParseException("JSON entity is not an array", 0);
	}


	/**
	 * Serialises the specified JSON array.
	 *
	 * @param jsonArray The JSON array. Must not be {@code null}.
	 *
	 * @return The JSON array string.
	 */
	public static String toJSONString(final List<?> jsonArray) {
		return JSONArray.toJSONString(jsonArray);
	}


	/**
	 * Creates a new empty JSON array.
	 *
	 * @return The JSON array.
	 */
	public static List<Object> newJSONArray() {
		return new JSONArray();
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONArrayUtils() {}
}
