/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;


/**
 * Authorisation error response (RFC 6749, sections 4.1.2.1 and 4.2.2.1).
 */
@Immutable
public class AuthorizationErrorResponse extends AuthorizationResponse {


	/**
	 * The error, {@code null} for a JWT secured response.
	 */
	private final ErrorObject error;


	/**
	 * Creates a new authorisation error response.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param error       The error. Must not be {@code null}.
	 * @param state       The state, {@code null} if not specified.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	public AuthorizationErrorResponse(final URI redirectURI, final ErrorObject error, final State state, final ResponseMode rm) {
		this(redirectURI, error, state, null, rm);
	}


	/**
	 * Creates a new authorisation error response.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param error       The error. Must not be {@code null}.
	 * @param state       The state, {@code null} if not specified.
	 * @param iss         The issuer, {@code null} if not specified.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	public AuthorizationErrorResponse(final URI redirectURI, final ErrorObject error, final State state, final Issuer iss, final ResponseMode rm) {
		super(redirectURI, state, iss, rm);
		if (error == null) {
			throw new IllegalArgumentException("The error must not be null");
		}
		this.error = error;
	}


	/**
	 * Creates a new JWT secured authorisation error response (JARM).
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param jwtResponse The JWT. Must not be {@code null}.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	public AuthorizationErrorResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		super(redirectURI, jwtResponse, rm);
		this.error = null;
	}


	/**
	 * Returns the error.
	 *
	 * @return The error, {@code null} for a JWT secured response.
	 */
	public ErrorObject getErrorObject() {
		return error;
	}


	@Override
	public boolean indicatesSuccess() {
		return false;
	}


	/**
	 * Returns the specified response mode, else {@code query}.
	 */
	@Override
	public ResponseMode impliedResponseMode() {
		return getResponseMode() != null ? getResponseMode() : ResponseMode.QUERY;
	}


	@Override
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = super.toParameters();
		if (getJWTResponse() != null) {
			return params;
		}
		params.putAll(error.toParameters());
		return params;
	}


	/**
	 * Parses an authorisation error response from its parameters.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param params      The parameters. Must not be {@code null}.
	 *
	 * @return The error response.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationErrorResponse parse(final URI redirectURI, final Map<String,List<String>> params)
		throws ParseException {

		String response = first(params, "response");
		if (response != null) {
			try {
				return new AuthorizationErrorResponse(redirectURI, JWTParser.parse(response), null);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid response JWT: " + e.getMessage(), e);
			}
		}
		if (first(params, "error") == null) {
			throw new ParseException("Missing error parameter");
		}
		JSONObject o = new JSONObject();
		for (String name: new String[]{"error", "error_description", "error_uri"}) {
			if (first(params, name) != null) {
				o.put(name, first(params, name));
			}
		}
		Issuer iss = first(params, "iss") != null ? new Issuer(first(params, "iss")) : null;
		return new AuthorizationErrorResponse(redirectURI, ErrorObject.parse(o), State.parse(first(params, "state")), iss, null);
	}
}
