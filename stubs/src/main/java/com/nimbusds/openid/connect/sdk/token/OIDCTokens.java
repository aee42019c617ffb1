/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.token;


import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;


/**
 * The tokens of an OpenID Connect token response: the OAuth 2.0 tokens
 * with the ID token (OpenID Connect Core 1.0, section 3.1.3.3) and the
 * device secret of OpenID Connect Native SSO for Mobile Apps 1.0.
 */
public class OIDCTokens extends Tokens {


	/**
	 * The ID token string, {@code null} if none.
	 */
	private final String idTokenString;


	/**
	 * The device secret, {@code null} if none.
	 */
	private final DeviceSecret deviceSecret;


	/**
	 * Creates new OpenID Connect tokens with an ID token.
	 *
	 * @param idTokenString The ID token string. Must not be {@code null}.
	 * @param accessToken   The access token. Must not be {@code null}.
	 * @param refreshToken  The refresh token, {@code null} if none.
	 * @param deviceSecret  The device secret, {@code null} if none.
	 */
	public OIDCTokens(final String idTokenString,
			  final AccessToken accessToken,
			  final RefreshToken refreshToken,
			  final DeviceSecret deviceSecret) {

		super(accessToken, refreshToken);
		if (idTokenString == null) {
			throw new IllegalArgumentException("The ID token string must not be null");
		}
		this.idTokenString = idTokenString;
		this.deviceSecret = deviceSecret;
	}


	/**
	 * Creates new OpenID Connect tokens without an ID token.
	 *
	 * @param accessToken  The access token. Must not be {@code null}.
	 * @param refreshToken The refresh token, {@code null} if none.
	 * @param deviceSecret The device secret, {@code null} if none.
	 */
	public OIDCTokens(final AccessToken accessToken,
			  final RefreshToken refreshToken,
			  final DeviceSecret deviceSecret) {

		super(accessToken, refreshToken);
		this.idTokenString = null;
		this.deviceSecret = deviceSecret;
	}


	/**
	 * Returns the ID token string.
	 *
	 * @return The ID token string, {@code null} if none.
	 */
	public String getIDTokenString() {

		return idTokenString;
	}


	/**
	 * Returns the parsed ID token.
	 *
	 * @return The ID token, {@code null} if none or not parseable.
	 */
	public JWT getIDToken() {

		if (idTokenString == null) {
			return null;
		}
		try {
			return JWTParser.parse(idTokenString);
		} catch (java.text.ParseException e) {
			return null;
		}
	}


	/**
	 * Returns the device secret.
	 *
	 * @return The device secret, {@code null} if none.
	 */
	public DeviceSecret getDeviceSecret() {

		return deviceSecret;
	}


	/**
	 * Returns the token JSON object members, with {@code id_token} and
	 * {@code device_secret}.
	 *
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();
		if (idTokenString != null) {
			o.put("id_token", idTokenString);
		}
		if (deviceSecret != null) {
			o.put("device_secret", deviceSecret.getValue());
		}
		return o;
	}
}
