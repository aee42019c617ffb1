/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * Token of unknown type, e.g. one submitted for revocation without a
 * type hint.
 */
@Immutable
public class TypelessToken extends Token {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new typeless token.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public TypelessToken(final String value) {
		super(value);
	}


	/**
	 * Returns a JSON object with the token value as {@code token}.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("token", getValue());
		return o;
	}
}
