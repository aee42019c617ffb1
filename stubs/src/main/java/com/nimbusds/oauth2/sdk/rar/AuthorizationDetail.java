/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.rar;


import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;


/**
 * Authorisation detail, an item of the {@code authorization_details}
 * parameter (RFC 9396): a JSON object with a required {@code type} member
 * and other members specific to the type.
 */
@Immutable
public class AuthorizationDetail {


	/**
	 * The JSON object, with the {@code type} member.
	 */
	private final JSONObject jsonObject;


	/**
	 * Creates a new authorisation detail.
	 *
	 * @param jsonObject The JSON object with a {@code type} member.
	 */
	private AuthorizationDetail(final JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}


	/**
	 * Returns the type.
	 *
	 * @return The type.
	 */
	public AuthorizationType getType() {
		return new AuthorizationType((String) jsonObject.get("type"));
	}


	/**
	 * Returns the JSON object.
	 *
	 * @return The JSON object (a copy).
	 */
	public JSONObject toJSONObject() {
		return new JSONObject(jsonObject);
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof AuthorizationDetail && jsonObject.equals(((AuthorizationDetail) o).jsonObject);
	}


	@Override
	public int hashCode() {
		return jsonObject.hashCode();
	}


	/**
	 * Returns the JSON array of the specified authorisation details.
	 *
	 * @param details The authorisation details. Must not be {@code null}.
	 *
	 * @return The JSON array.
	 */
	public static JSONArray toJSONArray(final List<AuthorizationDetail> details) {
		JSONArray a = new JSONArray();
		for (AuthorizationDetail d: details) {
			a.add(d.toJSONObject());
		}
		return a;
	}


	/**
	 * Parses an authorisation detail.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The authorisation detail.
	 *
	 * @throws ParseException If the {@code type} member is missing or not
	 *                        a non-blank string.
	 */
	public static AuthorizationDetail parse(final JSONObject jsonObject)
		throws ParseException {
		JSONObjectUtils.getNonBlankString(jsonObject, "type");
		return new AuthorizationDetail(new JSONObject(jsonObject));
	}


	/**
	 * Parses a list of authorisation details.
	 *
	 * @param jsonObjects The JSON objects. Must not be {@code null}.
	 *
	 * @return The authorisation details.
	 *
	 * @throws ParseException If an item is invalid.
	 */
	public static List<AuthorizationDetail> parseList(final List<JSONObject> jsonObjects)
		throws ParseException {
		List<AuthorizationDetail> list = new ArrayList<>(jsonObjects.size());
		for (JSONObject o: jsonObjects) {
			list.add(parse(o));
		}
		return list;
	}


	/**
	 * Parses a list of authorisation details from the JSON array string of
	 * the {@code authorization_details} parameter.
	 *
	 * @param json The JSON array string. Must not be {@code null}.
	 *
	 * @return The authorisation details.
	 *
	 * @throws ParseException If invalid.
	 */
	public static List<AuthorizationDetail> parseList(final String json)
		throws ParseException {
		return parseList(JSONArrayUtils.toJSONObjectList(JSONArrayUtils.parse(json)));
	}
}
