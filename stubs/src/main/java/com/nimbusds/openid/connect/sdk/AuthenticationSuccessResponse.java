/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;


/**
 * OpenID Connect authentication success response (OpenID Connect Core
 * 1.0, sections 3.1.2.5, 3.2.2.5 and 3.3.2.5): the OAuth 2.0 parameters
 * with the {@code id_token} and the {@code session_state} of OpenID
 * Connect Session Management 1.0. Immutable.
 */
public class AuthenticationSuccessResponse extends AuthorizationSuccessResponse implements AuthenticationResponse {


	private static final long serialVersionUID = 1L;


	/**
	 * The ID token, {@code null} if none.
	 */
	private final JWT idToken;


	/**
	 * The session state, {@code null} if none.
	 */
	private final State sessionState;


	/**
	 * Creates a new authentication success response.
	 *
	 * @param redirectURI  The redirection URI. Must not be {@code null}.
	 * @param code         The authorisation code, {@code null} if none.
	 * @param idToken      The ID token, {@code null} if none.
	 * @param accessToken  The access token, {@code null} if none.
	 * @param state        The state, {@code null} if none.
	 * @param sessionState The session state, {@code null} if none.
	 * @param iss          The issuer, {@code null} if none.
	 * @param rm           The response mode, {@code null} if not
	 *                     specified.
	 */
	public AuthenticationSuccessResponse(final URI redirectURI,
					     final AuthorizationCode code,
					     final JWT idToken,
					     final AccessToken accessToken,
					     final State state,
					     final State sessionState,
					     final Issuer iss,
					     final ResponseMode rm) {

		super(redirectURI, code, accessToken, state, iss, rm);
		this.idToken = idToken;
		this.sessionState = sessionState;
	}


	/**
	 * Returns the ID token.
	 *
	 * @return The ID token, {@code null} if none.
	 */
	public JWT getIDToken() {

		return idToken;
	}


	/**
	 * Returns the session state.
	 *
	 * @return The session state, {@code null} if none.
	 */
	public State getSessionState() {

		return sessionState;
	}


	/**
	 * Returns this response.
	 *
	 * @return This success response.
	 */
	@Override
	public AuthenticationSuccessResponse toSuccessResponse() {

		return this;
	}


	/**
	 * Returns the response parameters, the OAuth 2.0 ones with
	 * {@code id_token} and {@code session_state}.
	 *
	 * @return The parameters.
	 */
	@Override
	public Map<String, List<String>> toParameters() {

		Map<String, List<String>> params = new LinkedHashMap<>(super.toParameters());
		if (idToken != null) {
			params.put("id_token", Collections.singletonList(idToken.serialize()));
		}
		if (sessionState != null) {
			params.put("session_state", Collections.singletonList(sessionState.getValue()));
		}
		return params;
	}
}
