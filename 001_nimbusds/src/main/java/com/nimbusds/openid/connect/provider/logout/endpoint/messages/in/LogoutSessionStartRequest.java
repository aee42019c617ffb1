package com.nimbusds.openid.connect.provider.logout.endpoint.messages.in;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.WebAPIMessage;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout session start request: the URI query string of the OpenID
 * Connect logout (end-session) request received from the end-user's
 * browser, and the identifier of the browser's subject session, if any.
 *
 * <p>Example:
 *
 * <pre>
 * {
 *   "query"   : "id_token_hint=eyJhbGciOiJSUzI1NiJ9...&amp;post_logout_redirect_uri=https%3A%2F%2Fclient.example%2Flogout",
 *   "sub_sid" : "WYTfbYjp1R0-J6p1ARtFeD87bH1lRBNoPFTWnVOmrxM"
 * }
 * </pre>
 */
@Immutable
public final class LogoutSessionStartRequest extends WebAPIMessage {
	
	
	/**
	 * The URI query string of the logout request.
	 */
	private final String queryString;
	
	
	/**
	 * The subject session identifier, {@code null} if none.
	 */
	private final @Nullable SID subjectSID;
	
	
	/**
	 * Creates a new logout session start request.
	 *
	 * @param queryString The URI query string of the logout request.
	 *                    Must not be {@code null}.
	 * @param subjectSID  The subject session identifier, {@code null} if
	 *                    none.
	 */
	public LogoutSessionStartRequest(final String queryString, final @Nullable SID subjectSID) {
		// The query string is mandatory; the subject SID may be null.
		if (queryString == null) {
			throw new IllegalArgumentException("The query string must not be null");
		}
		this.queryString = queryString;
		this.subjectSID = subjectSID;
	}
	
	
	/**
	 * Returns the URI query string of the logout request.
	 *
	 * @return The URI query string, without a leading '?'.
	 */
	public String getURIQueryString() {
		return queryString;
	}
	
	
	/**
	 * Returns the subject session identifier.
	 *
	 * @return The subject SID, {@code null} if none.
	 */
	public @Nullable SID getSubjectSID() {
		return subjectSID;
	}
	
	
	@Override
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		// "query" is always written and "sub_sid" only when set, so parsing the output gives back
		// an equal request.
		o.put("query", queryString);
		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}
		return o;
	}
	
	
	/**
	 * Parses a logout session start request from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The logout session start request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static LogoutSessionStartRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		// A missing or non-string "query" raises a ParseException here.
		String queryString = JSONObjectUtils.getString(jsonObject, "query");
		
		// A leading '?' is tolerated on input and stripped, to match getURIQueryString. Only one
		// is removed: "??a=b" is stored as "?a=b".
		if (queryString.startsWith("?")) {
			queryString = queryString.substring(1);
		}
		
		SID subjectSID = null;
		// A JSON null "sub_sid" counts as absent. A non-string value fails with a ParseException.
		if (jsonObject.get("sub_sid") != null) {
			subjectSID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		}
		
		return new LogoutSessionStartRequest(queryString, subjectSID);
	}
	
	
	/**
	 * Parses a logout session start request from the specified JSON
	 * object string.
	 *
	 * @param jsonObjectString The JSON object string, {@code null} if
	 *                         none.
	 *
	 * @return The logout session start request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static LogoutSessionStartRequest parse(final @Nullable String jsonObjectString)
		throws ParseException {
		
		// Null, empty and whitespace-only input all fail with the same ParseException before any
		// JSON parsing.
		if (jsonObjectString == null || jsonObjectString.isBlank()) {
			throw new ParseException("Missing JSON object");
		}
		
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
