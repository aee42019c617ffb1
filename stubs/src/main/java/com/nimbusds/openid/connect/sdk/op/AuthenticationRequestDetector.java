/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.op;


import java.util.List;
import java.util.Map;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;


/**
 * Detects whether an authorisation request is likely an OpenID Connect
 * authentication request: its scope has the {@code openid} value or its
 * response type the {@code id_token} value.
 */
public final class AuthenticationRequestDetector {


	private AuthenticationRequestDetector() { }


	/**
	 * Detects an OpenID Connect request from raw parameters.
	 *
	 * @param params The request parameters. Must not be {@code null}.
	 *
	 * @return {@code true} if likely an OpenID Connect request.
	 */
	public static boolean isLikelyOpenID(final Map<String, List<String>> params) {

		return containsToken(params.get("scope"), OIDCScopeValue.OPENID.getValue())
			|| containsToken(params.get("response_type"), OIDCResponseTypeValue.ID_TOKEN.getValue());
	}


	/**
	 * Detects an OpenID Connect request from a parsed OAuth 2.0
	 * authorisation request.
	 *
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if likely an OpenID Connect request.
	 */
	public static boolean isLikelyOpenID(final AuthorizationRequest authzRequest) {

		return (authzRequest.getScope() != null && authzRequest.getScope().contains(OIDCScopeValue.OPENID))
			|| (authzRequest.getResponseType() != null && authzRequest.getResponseType().contains(OIDCResponseTypeValue.ID_TOKEN));
	}


	private static boolean containsToken(final List<String> values, final String token) {

		if (values == null) {
			return false;
		}
		for (String v: values) {
			if (v == null) {
				continue;
			}
			for (String t: v.trim().split("\s+")) {
				if (t.equals(token)) {
					return true;
				}
			}
		}
		return false;
	}
}
