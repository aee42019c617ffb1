/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * JSON object helper methods over json-smart, with typed getters that
 * throw {@link ParseException} for a missing or badly typed member.
 */
public final class JSONObjectUtils {


	/**
	 * Returns {@code true} if the JSON object has the specified member
	 * with a non-null value.
	 *
	 * @param jsonObject The JSON object.
	 * @param key        The member name.
	 *
	 * @return {@code true} if present and not null.
	 */
	public static boolean containsKey(final JSONObject jsonObject, final String key) {
		return jsonObject != null && jsonObject.get(key) != null;
	}


	/**
	 * Parses a JSON object.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the string isn't a valid JSON object.
	 */
	public static JSONObject parse(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON object string must not be null");
		}
		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_RFC4627).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
		if (o instanceof JSONObject) {
			return (JSONObject) o;
		}
		throw new ParseException("JSON entity is not an object");
	}


	/**
	 * Returns the member value of the specified type.
	 */
	private static <T> T getGeneric(final JSONObject o, final String key, final Class<T> clazz)
		throws ParseException {

		if (o.get(key) == null) {
			throw new ParseException("Missing JSON object member with key " + key);
		}
		Object value = o.get(key);
		if (! clazz.isAssignableFrom(value.getClass())) {
			throw new ParseException("Unexpected type of JSON object member with key " + key);
		}
		return clazz.cast(value);
	}


	/**
	 * Returns a boolean member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If missing or not a boolean.
	 */
	public static boolean getBoolean(final JSONObject o, final String key)
		throws ParseException {
		return getGeneric(o, key, Boolean.class);
	}


	/**
	 * Returns a boolean member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If not a boolean.
	 */
	public static boolean getBoolean(final JSONObject o, final String key, final boolean def)
		throws ParseException {
		return o.get(key) != null ? getBoolean(o, key) : def;
	}


	/**
	 * Returns an integer member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If missing or not a number.
	 */
	public static int getInt(final JSONObject o, final String key)
		throws ParseException {
		return getGeneric(o, key, Number.class).intValue();
	}


	/**
	 * Returns a long member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If missing or not a number.
	 */
	public static long getLong(final JSONObject o, final String key)
		throws ParseException {
		return getGeneric(o, key, Number.class).longValue();
	}


	/**
	 * Returns a string member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If missing or not a string.
	 */
	public static String getString(final JSONObject o, final String key)
		throws ParseException {
		return getGeneric(o, key, String.class);
	}


	/**
	 * Returns a string member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value, may be {@code null}.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If not a string.
	 */
	public static String getString(final JSONObject o, final String key, final String def)
		throws ParseException {
		return o.get(key) != null ? getString(o, key) : def;
	}


	/**
	 * Returns a non-blank string member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If missing, not a string or blank.
	 */
	public static String getNonBlankString(final JSONObject o, final String key)
		throws ParseException {
		String value = getString(o, key);
		if (value.isBlank()) {
			throw new ParseException("Empty or blank JSON object member with key " + key);
		}
		return value;
	}


	/**
	 * Returns an enumerated string member, matched ignoring case against
	 * the constant names and string representations.
	 *
	 * @param o         The JSON object.
	 * @param key       The member name.
	 * @param enumClass The enum class.
	 *
	 * @return The enum constant.
	 *
	 * @throws ParseException If missing, not a string or not a constant.
	 */
	public static <T extends Enum<T>> T getEnum(final JSONObject o, final String key, final Class<T> enumClass)
		throws ParseException {
		String value = getString(o, key);
		for (T c: enumClass.getEnumConstants()) {
			if (c.name().equalsIgnoreCase(value) || c.toString().equalsIgnoreCase(value)) {
				return c;
			}
		}
		throw new ParseException("Unexpected value of JSON object member with key " + key);
	}


	/**
	 * Returns a URI member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The URI.
	 *
	 * @throws ParseException If missing, not a string or not a URI.
	 */
	public static URI getURI(final JSONObject o, final String key)
		throws ParseException {
		try {
			return new URI(getString(o, key));
		} catch (URISyntaxException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}


	/**
	 * Returns a JSON array member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If missing or not a JSON array.
	 */
	public static JSONArray getJSONArray(final JSONObject o, final String key)
		throws ParseException {
		Object value = o.get(key);
		if (value instanceof List && ! (value instanceof JSONArray)) {
			JSONArray a = new JSONArray();
			a.addAll((List<?>) value);
			return a;
		}
		return getGeneric(o, key, JSONArray.class);
	}


	/**
	 * Returns a JSON array member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value, may be {@code null}.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If not a JSON array.
	 */
	public static JSONArray getJSONArray(final JSONObject o, final String key, final JSONArray def)
		throws ParseException {
		return o.get(key) != null ? getJSONArray(o, key) : def;
	}


	/**
	 * Returns a string array member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string array.
	 *
	 * @throws ParseException If missing or not an array of strings.
	 */
	public static String[] getStringArray(final JSONObject o, final String key)
		throws ParseException {
		return getStringList(o, key).toArray(new String[0]);
	}


	/**
	 * Returns a string array member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value, may be {@code null}.
	 *
	 * @return The string array.
	 *
	 * @throws ParseException If not an array of strings.
	 */
	public static String[] getStringArray(final JSONObject o, final String key, final String[] def)
		throws ParseException {
		return o.get(key) != null ? getStringArray(o, key) : def;
	}


	/**
	 * Returns a string list member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string list.
	 *
	 * @throws ParseException If missing or not an array of strings.
	 */
	public static List<String> getStringList(final JSONObject o, final String key)
		throws ParseException {
		List<String> list = new ArrayList<>();
		for (Object item: getJSONArray(o, key)) {
			if (! (item instanceof String)) {
				throw new ParseException("JSON object member with key " + key + " is not an array of strings");
			}
			list.add((String) item);
		}
		return list;
	}


	/**
	 * Returns a string list member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value, may be {@code null}.
	 *
	 * @return The string list.
	 *
	 * @throws ParseException If not an array of strings.
	 */
	public static List<String> getStringList(final JSONObject o, final String key, final List<String> def)
		throws ParseException {
		return o.get(key) != null ? getStringList(o, key) : def;
	}


	/**
	 * Returns a string set member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value, may be {@code null}.
	 *
	 * @return The string set.
	 *
	 * @throws ParseException If not an array of strings.
	 */
	public static Set<String> getStringSet(final JSONObject o, final String key, final Set<String> def)
		throws ParseException {
		return o.get(key) != null ? new HashSet<>(getStringList(o, key)) : def;
	}


	/**
	 * Returns a JSON object member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If missing or not a JSON object.
	 */
	public static JSONObject getJSONObject(final JSONObject o, final String key)
		throws ParseException {
		Object value = o.get(key);
		if (value instanceof java.util.Map && ! (value instanceof JSONObject)) {
			JSONObject copy = new JSONObject();
			for (java.util.Map.Entry<?,?> en: ((java.util.Map<?,?>) value).entrySet()) {
				copy.put(String.valueOf(en.getKey()), en.getValue());
			}
			return copy;
		}
		return getGeneric(o, key, JSONObject.class);
	}


	/**
	 * Returns a JSON object member, or a default if missing.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 * @param def The default value, may be {@code null}.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If not a JSON object.
	 */
	public static JSONObject getJSONObject(final JSONObject o, final String key, final JSONObject def)
		throws ParseException {
		return o.get(key) != null ? getJSONObject(o, key) : def;
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONObjectUtils() {}
}
