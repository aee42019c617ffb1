/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;


/**
 * Token introspection success response (RFC 7662, section 2.2): the
 * {@code active} member and, for an active token, its other members.
 */
@Immutable
public class TokenIntrospectionSuccessResponse {


	/**
	 * The JSON object.
	 */
	private final JSONObject params;


	/**
	 * Creates a new token introspection success response.
	 *
	 * @param params The JSON object with the {@code active} member. Must
	 *               not be {@code null}.
	 */
	public TokenIntrospectionSuccessResponse(final JSONObject params) {
		if (! (params.get("active") instanceof Boolean)) {
			throw new IllegalArgumentException("Missing / invalid boolean active parameter");
		}
		this.params = params;
	}


	/**
	 * Returns {@code true}: the introspection request succeeded.
	 *
	 * @return {@code true}.
	 */
	public boolean indicatesSuccess() {
		return true;
	}


	/**
	 * Returns the JSON object.
	 *
	 * @return The JSON object (a copy).
	 */
	public JSONObject toJSONObject() {
		return new JSONObject(params);
	}


	/**
	 * Returns the HTTP 200 response with the JSON object.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse toHTTPResponse() {
		HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);
		httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
		httpResponse.setBody(params.toJSONString());
		return httpResponse;
	}


	/**
	 * Builder of token introspection success responses.
	 */
	public static class Builder {


		/**
		 * The JSON object.
		 */
		private final JSONObject params = new JSONObject();


		/**
		 * Creates a new builder.
		 *
		 * @param active The {@code active} member.
		 */
		public Builder(final boolean active) {
			params.put("active", active);
		}


		/**
		 * Sets a member, e.g. {@code scope}, {@code client_id},
		 * {@code sub}, {@code exp} or {@code cnf}.
		 *
		 * @param name  The member name.
		 * @param value The value, {@code null} to remove.
		 *
		 * @return This builder.
		 */
		public Builder parameter(final String name, final Object value) {
			if (value == null) {
				params.remove(name);
			} else {
				params.put(name, value);
			}
			return this;
		}


		/**
		 * Builds the response.
		 *
		 * @return The token introspection success response.
		 */
		public TokenIntrospectionSuccessResponse build() {
			return new TokenIntrospectionSuccessResponse(params);
		}
	}
}
