/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * The tokens of a token response: access token, optional refresh token
 * and optional further metadata members.
 */
@Immutable
public class Tokens {


	/**
	 * The access token.
	 */
	private final AccessToken accessToken;


	/**
	 * The refresh token, {@code null} if none.
	 */
	private final RefreshToken refreshToken;


	/**
	 * The further metadata members of the token response.
	 */
	private final Map<String,Object> metadata = new HashMap<>();


	/**
	 * Creates new tokens.
	 *
	 * @param accessToken  The access token. Must not be {@code null}.
	 * @param refreshToken The refresh token, {@code null} if none.
	 */
	public Tokens(final AccessToken accessToken, final RefreshToken refreshToken) {
		if (accessToken == null) {
			throw new IllegalArgumentException("The access token must not be null");
		}
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}


	/**
	 * Returns the access token.
	 *
	 * @return The access token.
	 */
	public AccessToken getAccessToken() {
		return accessToken;
	}


	/**
	 * Returns the refresh token.
	 *
	 * @return The refresh token, {@code null} if none.
	 */
	public RefreshToken getRefreshToken() {
		return refreshToken;
	}


	/**
	 * Returns the further metadata members, a modifiable map.
	 *
	 * @return The metadata.
	 */
	public Map<String,Object> getMetadata() {
		return metadata;
	}


	/**
	 * Returns the token response members of the tokens and metadata.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.putAll(metadata);
		o.putAll(accessToken.toJSONObject());
		if (refreshToken != null) {
			o.putAll(refreshToken.toJSONObject());
		}
		return o;
	}
}
