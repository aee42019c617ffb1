/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;


/**
 * JSON object helper methods. Parsing and serialisation are handed to
 * json-smart; JSON objects are represented as {@code Map<String,Object>}.
 */
public class JSONObjectUtils {


	/**
	 * The json-smart parser mode: RFC 4627 with integer numbers parsed
	 * as {@code Long}.
	 */
	static final int PARSER_MODE = JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE;


	/**
	 * Parses a JSON object.
	 *
	 * @param s The JSON object string to parse. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the string isn't a valid JSON object.
	 */
	public static Map<String,Object> parse(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON object string must not be null", 0);
		}

		Object o;
		try {
			o = new JSONParser(PARSER_MODE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON object: " + e.getMessage(), 0);
		}

		if (o instanceof JSONObject) {
			return (JSONObject) o;
		}
		throw new ParseException("JSON entity is not an object", 0);
	}


	/**
	 * Serialises the specified JSON object.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The JSON object string.
	 */
	public static String toJSONString(final Map<String,?> o) {
		return JSONObject.toJSONString(o);
	}


	/**
	 * Creates a new empty JSON object.
	 *
	 * @return The JSON object.
	 */
	public static Map<String,Object> newJSONObject() {
		return new JSONObject();
	}


	private static <T> T getGeneric(final Map<String,Object> o, final String key, final Class<T> clazz)
		throws ParseException {

		Object value = o.get(key);
		if (value == null) {
			return null;
		}
		if (! clazz.isAssignableFrom(value.getClass())) {
			throw new ParseException("Unexpected type of JSON object member " + key, 0);
		}
		return clazz.cast(value);
	}


	/**
	 * Gets a boolean member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The boolean value.
	 *
	 * @throws ParseException If the member is missing or not a boolean.
	 */
	public static boolean getBoolean(final Map<String,Object> o, final String key)
		throws ParseException {

		Boolean value = getGeneric(o, key, Boolean.class);
		if (value == null) {
			throw new ParseException("JSON object member " + key + " is missing or null", 0);
		}
		return value;
	}


	/**
	 * Gets a number member of a JSON object as an integer.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The integer value.
	 *
	 * @throws ParseException If the member is missing or not a number.
	 */
	public static int getInt(final Map<String,Object> o, final String key)
		throws ParseException {

		Number value = getGeneric(o, key, Number.class);
		if (value == null) {
			throw new ParseException("JSON object member " + key + " is missing or null", 0);
		}
		return value.intValue();
	}


	/**
	 * Gets a number member of a JSON object as a long.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The long value.
	 *
	 * @throws ParseException If the member is missing or not a number.
	 */
	public static long getLong(final Map<String,Object> o, final String key)
		throws ParseException {

		Number value = getGeneric(o, key, Number.class);
		if (value == null) {
			throw new ParseException("JSON object member " + key + " is missing or null", 0);
		}
		return value.longValue();
	}


	/**
	 * Gets a string member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string value, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not a string.
	 */
	public static String getString(final Map<String,Object> o, final String key)
		throws ParseException {

		return getGeneric(o, key, String.class);
	}


	/**
	 * Gets a URI member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The URI value, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not a URI string.
	 */
	public static URI getURI(final Map<String,Object> o, final String key)
		throws ParseException {

		String value = getString(o, key);
		if (value == null) {
			return null;
		}
		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}


	/**
	 * Gets a Base64URL member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The Base64URL value, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not a string.
	 */
	public static Base64URL getBase64URL(final Map<String,Object> o, final String key)
		throws ParseException {

		String value = getString(o, key);
		return value != null ? new Base64URL(value) : null;
	}


	/**
	 * Gets a JSON array member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The list, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not an array.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getJSONArray(final Map<String,Object> o, final String key)
		throws ParseException {

		return getGeneric(o, key, List.class);
	}


	/**
	 * Gets a string array member of a JSON object as a list.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string list, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not an array of strings.
	 */
	public static List<String> getStringList(final Map<String,Object> o, final String key)
		throws ParseException {

		List<Object> array = getJSONArray(o, key);
		if (array == null) {
			return null;
		}
		List<String> out = new ArrayList<>(array.size());
		for (Object item: array) {
			if (item != null && ! (item instanceof String)) {
				throw new ParseException("JSON object member " + key + " is not an array of strings", 0);
			}
			out.add((String) item);
		}
		return out;
	}


	/**
	 * Gets a JSON object member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The JSON object value, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> getJSONObject(final Map<String,Object> o, final String key)
		throws ParseException {

		Object value = o.get(key);
		if (value == null) {
			return null;
		}
		if (! (value instanceof Map)) {
			throw new ParseException("JSON object member " + key + " is not a JSON object", 0);
		}
		return (Map<String,Object>) value;
	}


	/**
	 * Gets a JSON array of JSON objects member of a JSON object.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The JSON objects, {@code null} if missing.
	 *
	 * @throws ParseException If the member is not an array of JSON
	 *                        objects.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object>[] getJSONObjectArray(final Map<String,Object> o, final String key)
		throws ParseException {

		List<Object> array = getJSONArray(o, key);
		if (array == null) {
			return null;
		}
		Map<String,Object>[] out = new Map[array.size()];
		int i = 0;
		for (Object item: array) {
			if (! (item instanceof Map)) {
				throw new ParseException("JSON object member " + key + " is not an array of JSON objects", 0);
			}
			out[i++] = (Map<String,Object>) item;
		}
		return out;
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONObjectUtils() {}
}
