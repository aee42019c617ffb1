package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * {@code login_hint_token} issuer authorisation.
 */
@Immutable
public final class LoginHintTokenAuthorization {
	
	
	/**
	 * The key of the subject session identifier.
	 */
	private final Base64URL sidKey;
	
	
	/**
	 * The authorisation data for the {@code login_hint_token},
	 * {@code null} if none.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new {@code login_hint_token} issuer authorisation.
	 *
	 * @param sidKey The key of the subject session identifier. Must not
	 *               be {@code null}.
	 * @param data   The authorisation data for the
	 *               {@code login_hint_token}, {@code null} if none.
	 */
	public LoginHintTokenAuthorization(final Base64URL sidKey, final @Nullable JSONObject data) {
		
		this.sidKey = Objects.requireNonNull(sidKey);
		this.data = data;
	}
	
	
	/**
	 * Returns the key of the subject session identifier.
	 *
	 * @return The key of the subject session identifier.
	 */
	public Base64URL getSubjectSessionKey() {
		
		return sidKey;
	}
	
	
	/**
	 * Returns the authorisation data for the {@code login_hint_token}.
	 *
	 * @return The authorisation data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		
		return data;
	}
	
	
	/**
	 * Returns a JSON object representation of this {@code login_hint_token}
	 * authorisation.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		// sid_key is always written; data is written only when present, so parse reads it back as
		// null when absent.
		o.put("sid_key", sidKey.toString());
		
		if (data != null)
			o.put("data", data);
		
		return o;
	}
	
	
	/**
	 * Parses a new {@code login_hint_token} authorisation from the
	 * specified JSON object. This method only parses a fixed set of
	 * standard {@code login_hint_token} authorisation parameters.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The {@code login_hint_token} authorisation.
	 *
	 * @throws ParseException If parsing of the JSON object failed.
	 */
	public static LoginHintTokenAuthorization parse(final JSONObject jsonObject)
		throws ParseException {
		
		// getString throws ParseException when sid_key is missing or not a string, so every parsed
		// authorisation has a subject session key.
		Base64URL sidKey = new Base64URL(JSONObjectUtils.getString(jsonObject, "sid_key"));
		
		// A missing data member yields null instead of an error, matching the optional constructor
		// argument.
		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "data", null);
		
		return new LoginHintTokenAuthorization(sidKey, data);
	}
}
