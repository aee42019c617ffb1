/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.util.URLUtils;


/**
 * The base class of authorisation responses (RFC 6749, section 4.1.2):
 * redirection URI, state, issuer (RFC 9207) and response mode, or a JWT
 * secured response (JARM).
 */
public abstract class AuthorizationResponse {


	/**
	 * The redirection URI.
	 */
	private final URI redirectURI;


	/**
	 * The state, {@code null} if not specified.
	 */
	private final State state;


	/**
	 * The issuer, {@code null} if not specified.
	 */
	private final Issuer issuer;


	/**
	 * The JWT secured response (JARM), {@code null} if none.
	 */
	private final JWT jwtResponse;


	/**
	 * The response mode, {@code null} if not specified.
	 */
	private final ResponseMode rm;


	/**
	 * Creates a new authorisation response.
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param state       The state, {@code null} if not specified.
	 * @param issuer      The issuer, {@code null} if not specified.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	protected AuthorizationResponse(final URI redirectURI, final State state, final Issuer issuer, final ResponseMode rm) {
		if (redirectURI == null) {
			throw new IllegalArgumentException("The redirection URI must not be null");
		}
		this.redirectURI = redirectURI;
		this.state = state;
		this.issuer = issuer;
		this.jwtResponse = null;
		this.rm = rm;
	}


	/**
	 * Creates a new JWT secured authorisation response (JARM).
	 *
	 * @param redirectURI The redirection URI. Must not be {@code null}.
	 * @param jwtResponse The JWT with the response parameters. Must not
	 *                    be {@code null}.
	 * @param rm          The response mode, {@code null} if not
	 *                    specified.
	 */
	protected AuthorizationResponse(final URI redirectURI, final JWT jwtResponse, final ResponseMode rm) {
		if (redirectURI == null || jwtResponse == null) {
			throw new IllegalArgumentException("The redirection URI and JWT must not be null");
		}
		this.redirectURI = redirectURI;
		this.state = null;
		this.issuer = null;
		this.jwtResponse = jwtResponse;
		this.rm = rm;
	}


	/**
	 * Returns the redirection URI.
	 *
	 * @return The redirection URI.
	 */
	public URI getRedirectionURI() {
		return redirectURI;
	}


	/**
	 * Returns the state.
	 *
	 * @return The state, {@code null} if not specified.
	 */
	public State getState() {
		return state;
	}


	/**
	 * Returns the issuer (RFC 9207).
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	public Issuer getIssuer() {
		return issuer;
	}


	/**
	 * Returns the JWT secured response (JARM).
	 *
	 * @return The JWT, {@code null} if none.
	 */
	public JWT getJWTResponse() {
		return jwtResponse;
	}


	/**
	 * Returns the response mode.
	 *
	 * @return The response mode, {@code null} if not specified.
	 */
	public ResponseMode getResponseMode() {
		return rm;
	}


	/**
	 * Returns the response mode in effect.
	 *
	 * @return The response mode.
	 */
	public abstract ResponseMode impliedResponseMode();


	/**
	 * Returns {@code true} for a success response.
	 *
	 * @return {@code true} for success.
	 */
	public abstract boolean indicatesSuccess();


	/**
	 * Returns the parameters of the response: {@code response} for a
	 * JWT secured one, else those of the subclass.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>();
		if (jwtResponse != null) {
			params.put("response", Collections.singletonList(jwtResponse.serialize()));
			return params;
		}
		if (state != null) {
			params.put("state", Collections.singletonList(state.getValue()));
		}
		if (issuer != null) {
			params.put("iss", Collections.singletonList(issuer.getValue()));
		}
		return params;
	}


	/**
	 * Returns the redirection URI with the parameters, in the fragment
	 * for the fragment response modes, else in the query string.
	 *
	 * @return The URI.
	 */
	public URI toURI() {
		ResponseMode mode = impliedResponseMode();
		String params = URLUtils.serializeParameters(toParameters());
		String base = redirectURI.toString();
		if (ResponseMode.FRAGMENT.equals(mode) || ResponseMode.FRAGMENT_JWT.equals(mode)) {
			int f = base.indexOf('#');
			if (f >= 0) {
				base = base.substring(0, f);
			}
			return URI.create(base + "#" + params);
		}
		// Every mode other than the two fragment modes ends up here, so a form_post response gets
		// its parameters in the query string in this stub, unlike the Nimbus SDK, which throws a
		// SerializeException when the implied response mode is neither a query nor a fragment
		// mode.
		int f = base.indexOf('#');
		String fragment = "";
		if (f >= 0) {
			fragment = base.substring(f);
			base = base.substring(0, f);
		}
		return URI.create(base + (base.contains("?") ? "&" : "?") + params + fragment);
	}


	/**
	 * Returns the single value of a parameter.
	 */
	static String first(final Map<String,List<String>> params, final String name) {
		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		String v = values.get(0);
		return v == null || v.isBlank() ? null : v;
	}
}
