/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * JSON array helper methods over json-smart.
 */
public final class JSONArrayUtils {


	/**
	 * Parses a JSON array.
	 *
	 * @param s The JSON array string. Must not be {@code null}.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If the string isn't a valid JSON array.
	 */
	public static JSONArray parse(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON array string must not be null");
		}
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		if (o instanceof JSONArray) {
			return (JSONArray) o;
		}
		throw new ParseException("JSON entity is not an array");
	}


	/**
	 * Returns the items of a JSON array as JSON objects.
	 *
	 * @param jsonArray The JSON array, {@code null} if not specified.
	 *
	 * @return The JSON objects, {@code null} if not specified.
	 *
	 * @throws ParseException If an item isn't a JSON object.
	 */
	public static List<JSONObject> toJSONObjectList(final JSONArray jsonArray)
		throws ParseException {

		if (jsonArray == null) {
			return null;
		}
		List<JSONObject> list = new ArrayList<>(jsonArray.size());
		for (Object item: jsonArray) {
			if (item instanceof JSONObject) {
				list.add((JSONObject) item);
			} else if (item instanceof Map) {
				JSONObject o = new JSONObject();
				for (Map.Entry<?,?> en: ((Map<?,?>) item).entrySet()) {
					o.put(String.valueOf(en.getKey()), en.getValue());
				}
				list.add(o);
			} else {
				throw new ParseException("The JSON array item is not a JSON object");
			}
		}
		return list;
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONArrayUtils() {}
}
