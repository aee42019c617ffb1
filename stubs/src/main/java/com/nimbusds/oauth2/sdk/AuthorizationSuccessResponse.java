/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;


/**
 * Authorisation success response (RFC 6749, sections 4.1.2 and 4.2.2):
 * authorisation code and / or access token.
 */
@Immutable
public class AuthorizationSuccessResponse extends AuthorizationResponse {


	/**
	 * The authorisation code, {@code null} if none.
	 */
	private final AuthorizationCode code;


	/**
	 * The access token, {@code null} if none.
	 */
	private final AccessToken accessToken;


	/**
	 * Creates a new authorisation success response.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param code        The authorisation code, {@code null} if none.
	 * @param accessToken The access token, {@code null} if none.
	 * @param state       The state, {@code null} if not specified.
	 * @param iss         The issuer, {@code null} if not specified.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	public AuthorizationSuccessResponse(final URI redirectURI,
					    final AuthorizationCode code,
					    final AccessToken accessToken,
					    final State state,
					    final Issuer iss,
					    final ResponseMode rm) {
		super(redirectURI, state, iss, rm);
		this.code = code;
		this.accessToken = accessToken;
	}


	/**
	 * Creates a new JWT secured authorisation success response (JARM).
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param jwtResponse The JWT. Must not be {@code null}.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	public AuthorizationSuccessResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		super(redirectURI, jwtResponse, rm);
		this.code = null;
		this.accessToken = null;
	}


	/**
	 * Returns the authorisation code.
	 *
	 * @return The code, {@code null} if none.
	 */
	public AuthorizationCode getAuthorizationCode() {
		return code;
	}


	/**
	 * Returns the access token.
	 *
	 * @return The access token, {@code null} if none.
	 */
	public AccessToken getAccessToken() {
		return accessToken;
	}


	@Override
	public boolean indicatesSuccess() {
		return true;
	}


	/**
	 * Returns the specified response mode, else {@code fragment} if an
	 * access token is returned, else {@code query}.
	 */
	@Override
	public ResponseMode impliedResponseMode() {
		if (getResponseMode() != null) {
			return getResponseMode();
		}
		return accessToken != null ? ResponseMode.FRAGMENT : ResponseMode.QUERY;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = super.toParameters();
		if (getJWTResponse() != null) {
			return params;
		}
		if (code != null) {
			params.put("code", Collections.singletonList(code.getValue()));
		}
		if (accessToken != null) {
			for (Map.Entry<String,Object> en: accessToken.toJSONObject().entrySet()) {
				params.put(en.getKey(), Collections.singletonList(String.valueOf(en.getValue())));
			}
		}
		return params;
	}


	/**
	 * Parses an authorisation success response from its parameters.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param params      The parameters. Must not be {@code null}.
	 *
	 * @return The success response.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationSuccessResponse parse(final URI redirectURI, final Map<String,List<String>> params)
		throws ParseException {

		String response = first(params, "response");
		if (response != null) {
			try {
				return new AuthorizationSuccessResponse(redirectURI, JWTParser.parse(response), null);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid response JWT: " + e.getMessage(), e);
			}
		}

		AuthorizationCode code = first(params, "code") != null ? new AuthorizationCode(first(params, "code")) : null;

		AccessToken accessToken = null;
		String tokenValue = first(params, "access_token");
		if (tokenValue != null) {
			String type = first(params, "token_type");
			long lifetime = 0L;
			if (first(params, "expires_in") != null) {
				try {
					lifetime = Long.parseLong(first(params, "expires_in"));
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid expires_in parameter", e);
				}
			}
			Scope scope = Scope.parse(first(params, "scope"));
			if ("Bearer".equalsIgnoreCase(type)) {
				accessToken = new BearerAccessToken(tokenValue, lifetime, scope);
			} else if ("DPoP".equalsIgnoreCase(type)) {
				accessToken = new DPoPAccessToken(tokenValue, lifetime, scope);
			} else {
				throw new ParseException("Missing or unsupported token_type parameter");
			}
		}

		if (code == null && accessToken == null) {
			throw new ParseException("Missing authorization response parameters");
		}

		Issuer iss = first(params, "iss") != null ? new Issuer(first(params, "iss")) : null;
		return new AuthorizationSuccessResponse(redirectURI, code, accessToken, State.parse(first(params, "state")), iss, null);
	}
}
