/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * The base class of OAuth 2.0 tokens.
 */
public abstract class Token extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new token with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	protected Token(final String value) {
		super(value);
	}


	/**
	 * Creates a new random token.
	 *
	 * @param byteLength The byte length of the random value.
	 */
	protected Token(final int byteLength) {
		super(byteLength);
	}


	/**
	 * Returns the JSON object of the token, as in a token response.
	 *
	 * @return The JSON object.
	 */
	public abstract JSONObject toJSONObject();
}
