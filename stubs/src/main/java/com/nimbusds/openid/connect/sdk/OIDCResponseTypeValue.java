/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import com.nimbusds.oauth2.sdk.ResponseType;


/**
 * OpenID Connect response type values (OpenID Connect Core 1.0, section
 * 3).
 */
public final class OIDCResponseTypeValue {


	/**
	 * The {@code id_token} response type value.
	 */
	public static final ResponseType.Value ID_TOKEN = new ResponseType.Value("id_token");


	private OIDCResponseTypeValue() { }
}
