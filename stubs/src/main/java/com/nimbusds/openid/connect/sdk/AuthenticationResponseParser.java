/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.net.URI;
import java.util.List;
import java.util.Map;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.URLUtils;


/**
 * Parser of OpenID Connect authentication responses: an {@code error}
 * parameter gives an {@link AuthenticationErrorResponse}, else an
 * {@link AuthenticationSuccessResponse}.
 */
public final class AuthenticationResponseParser {


	private AuthenticationResponseParser() { }


	/**
	 * Parses an authentication response from the redirection URI and the
	 * response parameters.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param params      The response parameters. Must not be
	 *                    {@code null}.
	 *
	 * @return The authentication response.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthenticationResponse parse(final URI redirectURI, final Map<String, List<String>> params)
		throws ParseException {

		if (first(params, "error") != null) {
			AuthorizationErrorResponse r = AuthorizationErrorResponse.parse(redirectURI, params);
			return new AuthenticationErrorResponse(r.getRedirectionURI(), r.getErrorObject(), r.getState(), r.getResponseMode());
		}

		AuthorizationSuccessResponse r = AuthorizationSuccessResponse.parse(redirectURI, params);

		JWT idToken = null;
		String v = first(params, "id_token");
		if (v != null) {
			try {
				idToken = JWTParser.parse(v);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid ID token: " + e.getMessage(), e);
			}
		}

		v = first(params, "session_state");
		State sessionState = v == null ? null : new State(v);

		return new AuthenticationSuccessResponse(r.getRedirectionURI(), r.getAuthorizationCode(), idToken,
			r.getAccessToken(), r.getState(), sessionState, r.getIssuer(), r.getResponseMode());
	}


	/**
	 * Parses an authentication response from a URI with the parameters
	 * in its fragment or, if none, its query.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The authentication response.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthenticationResponse parse(final URI uri)
		throws ParseException {

		String paramString = uri.getRawFragment() != null ? uri.getRawFragment() : uri.getRawQuery();
		if (paramString == null) {
			throw new ParseException("Missing authentication response parameters");
		}

		URI redirectURI;
		try {
			redirectURI = new URI(uri.getScheme(), uri.getRawAuthority() == null ? null : uri.getAuthority(), uri.getPath(), null, null);
		} catch (Exception e) {
			throw new ParseException("Invalid redirection URI: " + e.getMessage(), e);
		}

		return parse(redirectURI, URLUtils.parseParameters(paramString));
	}


	private static String first(final Map<String, List<String>> params, final String name) {

		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
