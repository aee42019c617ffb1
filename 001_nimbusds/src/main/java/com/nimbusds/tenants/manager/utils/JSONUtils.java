package com.nimbusds.tenants.manager.utils;

import com.nimbusds.oauth2.sdk.ParseException;

import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;

/**
 * JSON utilities for tenant properties.
 */
public final class JSONUtils {


	/**
	 * Returns a JSON object with the string properties.
	 *
	 * @param props The properties.
	 *
	 * @return The JSON object.
	 */
	public static JSONObject toJSONObject(final Properties props) {

		JSONObject o = new JSONObject();
		for (String name: props.stringPropertyNames()) {
			o.put(name, props.getProperty(name));
		}
		return o;
	}


	/**
	 * Parses properties from a JSON object with string, number or boolean
	 * members.
	 *
	 * @param jsonObject The JSON object.
	 *
	 * @return The properties.
	 *
	 * @throws ParseException If a member isn't a string, number or
	 *                        boolean.
	 */
	public static Properties parseProperties(final JSONObject jsonObject)
		throws ParseException {

		Properties props = new Properties();
		for (Map.Entry<String,Object> en: jsonObject.entrySet()) {
			Object value = en.getValue();
			if (! (value instanceof String || value instanceof Number || value instanceof Boolean)) {
				throw new ParseException("Invalid property value: " + en.getKey());
			}
			props.setProperty(en.getKey(), value.toString());
		}
		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONUtils() { }
}
