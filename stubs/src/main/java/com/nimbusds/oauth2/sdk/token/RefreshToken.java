/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * Refresh token (RFC 6749, section 1.5).
 */
@Immutable
public final class RefreshToken extends Token {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new refresh token with a random value of 32 bytes.
	 */
	public RefreshToken() {
		super(32);
	}


	/**
	 * Creates a new refresh token.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public RefreshToken(final String value) {
		super(value);
	}


	/**
	 * Returns the token response member {@code refresh_token}.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("refresh_token", getValue());
		return o;
	}
}
