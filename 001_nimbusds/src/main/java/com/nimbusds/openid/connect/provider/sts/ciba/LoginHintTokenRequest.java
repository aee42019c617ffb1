package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.sts.Template;

import net.minidev.json.JSONObject;

/**
 * {@code login_hint_token} request.
 *
 * @param subSID    user subject session identifier (sid). Must not be
 *                  {@code null}.
 * @param expiresIn {@code login_hint_token} validity period in seconds.
 *                  The minimum value is 60 seconds.
 * @param data      The authorisation data for the
 *                  {@code login_hint_token}, {@code null} if none.
 */
public record LoginHintTokenRequest(SID subSID, long expiresIn, JSONObject data) {
	
	
	/**
	 * The template for matching a {@code login_hint_token} request.
	 */
	public static final Template TEMPLATE = new Template("login_hint_token");
	
	
	/**
	 * The minimum {@code login_hint_token} expiry time, in seconds.
	 */
	public static long MIN_EXPIRES_IN = 60;
	
	
	/**
	 * Parses a {@code login_hint_token} request.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The {@code login_hint_token} request.
	 *
	 * @throws ParseException If parsing of the JSON object failed.
	 */
	public static LoginHintTokenRequest parse(final JSONObject jsonObject)
		throws ParseException {
		
		Template.ensureMatch(jsonObject, TEMPLATE);
		
		SID sessionID = new SID(JSONObjectUtils.getString(jsonObject, "sub_sid"));
		long jwtExpiresIn = JSONObjectUtils.getLong(jsonObject, "expires_in");
		// Requests below 60 seconds are rejected; for example an expires_in of 59 fails and 60
		// passes.
		if (jwtExpiresIn < MIN_EXPIRES_IN) {
			throw new ParseException("The expires_in must be greater than or equal to " + MIN_EXPIRES_IN + " seconds");
		}
		// A missing data member gives null, so the record's data component may be null despite
		// having no annotation.
		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "data", null);
		
		return new LoginHintTokenRequest(sessionID, jwtExpiresIn, data);
	}
}
