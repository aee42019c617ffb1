/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.json;


import java.util.Map;

import net.minidev.json.JSONStyle;
import net.minidev.json.JSONValue;


/**
 * JSON serialisation utilities.
 */
public final class JSON {


	/**
	 * Standard JSON escaping of names and strings, without escaping "/".
	 */
	private static final JSONStyle STYLE = new JSONStyle(JSONStyle.FLAG_PROTECT_4WEB);


	/**
	 * Serialises the specified JSON object.
	 *
	 * @param jsonObject The JSON object (a map of member names to values
	 *                   that json-smart can serialise). Must not be
	 *                   {@code null}.
	 *
	 * @return The JSON object text, "/" is not escaped.
	 */
	public static String toJSON(final Map<String, ?> jsonObject) {

		return JSONValue.toJSONString(jsonObject, STYLE);
	}


	/**
	 * Prevents instantiation.
	 */
	private JSON() {}
}
