/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * Base of the OpenID Connect claims sets (ID token, UserInfo, logout
 * token), kept as a JSON object with typed accessors.
 */
public abstract class ClaimsSet {


	/**
	 * The claims.
	 */
	protected final JSONObject claims;


	/**
	 * Creates a new empty claims set.
	 */
	protected ClaimsSet() {

		claims = new JSONObject();
	}


	/**
	 * Creates a new claims set from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 */
	protected ClaimsSet(final JSONObject jsonObject) {

		claims = new JSONObject();
		claims.putAll(jsonObject);
	}


	/**
	 * Gets a claim.
	 *
	 * @param name The claim name.
	 *
	 * @return The claim value, {@code null} if not set.
	 */
	public Object getClaim(final String name) {

		return claims.get(name);
	}


	/**
	 * Gets a string claim.
	 *
	 * @param name The claim name.
	 *
	 * @return The value, {@code null} if not set or not a string.
	 */
	public String getStringClaim(final String name) {

		Object v = claims.get(name);
		return v instanceof String ? (String) v : null;
	}


	/**
	 * Gets a boolean claim.
	 *
	 * @param name The claim name.
	 *
	 * @return The value, {@code null} if not set or not a boolean.
	 */
	public Boolean getBooleanClaim(final String name) {

		Object v = claims.get(name);
		return v instanceof Boolean ? (Boolean) v : null;
	}


	/**
	 * Gets a JSON object claim.
	 *
	 * @param name The claim name.
	 *
	 * @return The value, {@code null} if not set or not a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSONObjectClaim(final String name) {

		Object v = claims.get(name);
		if (v instanceof JSONObject) {
			return (JSONObject) v;
		}
		if (v instanceof Map) {
			return new JSONObject((Map<String,?>) v);
		}
		return null;
	}


	/**
	 * Gets a string list claim, a single string giving a one-item list.
	 *
	 * @param name The claim name.
	 *
	 * @return The value, {@code null} if not set or not a string list.
	 */
	public List<String> getStringListClaim(final String name) {

		Object v = claims.get(name);
		if (v instanceof String) {
			return List.of((String) v);
		}
		if (! (v instanceof List)) {
			return null;
		}
		List<String> out = new ArrayList<>();
		for (Object item: (List<?>) v) {
			if (! (item instanceof String)) {
				return null;
			}
			out.add((String) item);
		}
		return out;
	}


	/**
	 * Gets a date claim, in seconds since the epoch.
	 *
	 * @param name The claim name.
	 *
	 * @return The value, {@code null} if not set or not a number.
	 */
	public Date getDateClaim(final String name) {

		Object v = claims.get(name);
		if (v instanceof Date) {
			return (Date) v;
		}
		return v instanceof Number ? new Date(((Number) v).longValue() * 1000L) : null;
	}


	/**
	 * Sets a claim, a {@code null} value removing it. Dates are put in
	 * seconds since the epoch.
	 *
	 * @param name  The claim name.
	 * @param value The claim value, {@code null} to remove.
	 */
	public void setClaim(final String name, final Object value) {

		if (value == null) {
			claims.remove(name);
		} else if (value instanceof Date) {
			claims.put(name, ((Date) value).getTime() / 1000L);
		} else {
			claims.put(name, value);
		}
	}


	/**
	 * Puts all claims of the other set into this one, replacing claims of
	 * the same name.
	 *
	 * @param other The other claims set, {@code null} if none.
	 */
	public void putAll(final ClaimsSet other) {

		if (other != null) {
			claims.putAll(other.claims);
		}
	}


	/**
	 * Returns the issuer ({@code iss}).
	 *
	 * @return The issuer, {@code null} if not set.
	 */
	public Issuer getIssuer() {

		String s = getStringClaim("iss");
		return s == null ? null : new Issuer(s);
	}


	/**
	 * Returns the subject ({@code sub}).
	 *
	 * @return The subject, {@code null} if not set.
	 */
	public Subject getSubject() {

		String s = getStringClaim("sub");
		return s == null ? null : new Subject(s);
	}


	/**
	 * Returns the audience ({@code aud}).
	 *
	 * @return The audience list, {@code null} if not set.
	 */
	public List<Audience> getAudience() {

		List<String> values = getStringListClaim("aud");
		if (values == null) {
			return null;
		}
		List<Audience> out = new ArrayList<>();
		for (String v: values) {
			out.add(new Audience(v));
		}
		return out;
	}


	/**
	 * Sets the audience ({@code aud}), a single audience as a string.
	 *
	 * @param aud The audience list, {@code null} to remove.
	 */
	protected void setAudience(final List<Audience> aud) {

		if (aud == null || aud.isEmpty()) {
			claims.remove("aud");
		} else if (aud.size() == 1) {
			claims.put("aud", aud.get(0).getValue());
		} else {
			JSONArray a = new JSONArray();
			for (Audience v: aud) {
				a.add(v.getValue());
			}
			claims.put("aud", a);
		}
	}


	/**
	 * Returns the claims as a JSON object.
	 *
	 * @return The JSON object, a copy.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.putAll(claims);
		return o;
	}


	/**
	 * Returns the claims as a JSON object string.
	 *
	 * @return The JSON object string.
	 */
	public String toJSONString() {

		return claims.toJSONString();
	}


	/**
	 * Returns the claims as a JWT claims set.
	 *
	 * @return The JWT claims set.
	 *
	 * @throws ParseException If the claims can't be represented as a JWT
	 *                        claims set.
	 */
	public JWTClaimsSet toJWTClaimsSet()
		throws ParseException {

		try {
			return JWTClaimsSet.parse(toJSONObject());
		} catch (java.text.ParseException e) {
			throw new ParseException(e.getMessage(), e);
		}
	}


	/**
	 * Converts a JWT claims set to a JSON object.
	 *
	 * @param jwtClaimsSet The JWT claims set.
	 *
	 * @return The JSON object.
	 */
	protected static JSONObject toJSONObject(final JWTClaimsSet jwtClaimsSet) {

		JSONObject o = new JSONObject();
		o.putAll(jwtClaimsSet.toJSONObject());
		return o;
	}


	/**
	 * Checks that the specified claims are present.
	 *
	 * @param jsonObject The JSON object.
	 * @param names      The required claim names.
	 *
	 * @throws ParseException If a claim is missing.
	 */
	protected static void ensurePresent(final JSONObject jsonObject, final String ... names)
		throws ParseException {

		for (String n: names) {
			if (jsonObject.get(n) == null) {
				throw new ParseException("Missing or null " + n + " claim");
			}
		}
	}
}
