/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.Tokens;


/**
 * Access token response (RFC 6749, section 5.1): the tokens and optional
 * custom parameters.
 */
@Immutable
public class AccessTokenResponse extends TokenResponse {


	/**
	 * The tokens.
	 */
	private final Tokens tokens;


	/**
	 * The custom parameters, empty if none.
	 */
	private final Map<String,Object> customParams;


	/**
	 * Creates a new access token response.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 */
	public AccessTokenResponse(final Tokens tokens) {
		this(tokens, null);
	}


	/**
	 * Creates a new access token response.
	 *
	 * @param tokens       The tokens. Must not be {@code null}.
	 * @param customParams The custom parameters, {@code null} if none.
	 */
	public AccessTokenResponse(final Tokens tokens, final Map<String,Object> customParams) {
		if (tokens == null) {
			throw new IllegalArgumentException("The tokens must not be null");
		}
		this.tokens = tokens;
		this.customParams = customParams != null ? Collections.unmodifiableMap(new LinkedHashMap<>(customParams)) : Collections.emptyMap();
	}


	/**
	 * Returns the tokens.
	 *
	 * @return The tokens.
	 */
	public Tokens getTokens() {
		return tokens;
	}


	/**
	 * Returns the custom parameters.
	 *
	 * @return The custom parameters, empty map if none.
	 */
	public Map<String,Object> getCustomParameters() {
		return customParams;
	}


	@Override
	public boolean indicatesSuccess() {
		return true;
	}


	/**
	 * Returns the JSON object of the response: the token members and the
	 * custom parameters.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		// Token members go in last here and override a custom parameter of the same name; the SDK
		// adds custom parameters last, so they win.
		o.putAll(customParams);
		o.putAll(getTokens().toJSONObject());
		return o;
	}


	/**
	 * Returns the HTTP 200 response with the JSON object.
	 */
	@Override
	public HTTPResponse toHTTPResponse() {
		return toJSONHTTPResponse(HTTPResponse.SC_OK, toJSONObject().toJSONString());
	}
}
