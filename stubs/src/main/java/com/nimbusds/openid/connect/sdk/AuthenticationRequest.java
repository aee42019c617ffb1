/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;


/**
 * OpenID Connect authentication request (OpenID Connect Core 1.0, section
 * 3.1.2.1): an OAuth 2.0 authorisation request with the {@code openid}
 * scope value and the OpenID Connect parameters {@code nonce},
 * {@code display}, {@code max_age}, {@code ui_locales},
 * {@code claims_locales}, {@code id_token_hint}, {@code login_hint},
 * {@code acr_values}, {@code claims} and {@code purpose}. The OAuth 2.0
 * parameters, including {@code prompt}, {@code request} and
 * {@code request_uri}, are handled by the base class. Immutable.
 */
public class AuthenticationRequest extends AuthorizationRequest {


	private static final long serialVersionUID = 1L;


	/**
	 * The names of the OpenID Connect specific parameters.
	 */
	private static final Set<String> OIDC_PARAM_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"nonce", "display", "max_age", "ui_locales", "claims_locales", "id_token_hint",
		"login_hint", "acr_values", "claims", "purpose")));


	/**
	 * The nonce, {@code null} if not specified.
	 */
	private final Nonce nonce;


	/**
	 * The display type, {@code null} if not specified.
	 */
	private final Display display;


	/**
	 * The maximum authentication age in seconds, -1 if not specified.
	 */
	private final int maxAge;


	/**
	 * The UI locales, {@code null} if not specified.
	 */
	private final List<LangTag> uiLocales;


	/**
	 * The claims locales, {@code null} if not specified.
	 */
	private final List<LangTag> claimsLocales;


	/**
	 * The ID token hint, {@code null} if not specified.
	 */
	private final JWT idTokenHint;


	/**
	 * The login hint, {@code null} if not specified.
	 */
	private final String loginHint;


	/**
	 * The requested ACR values, {@code null} if not specified.
	 */
	private final List<ACR> acrValues;


	/**
	 * The claims request, {@code null} if not specified.
	 */
	private final OIDCClaimsRequest claims;


	/**
	 * The purpose, {@code null} if not specified.
	 */
	private final String purpose;


	/**
	 * Creates a new authentication request from an OAuth 2.0 part and the
	 * OpenID Connect parameters.
	 */
	private AuthenticationRequest(final AuthorizationRequest base,
				      final Map<String, List<String>> customParams,
				      final Nonce nonce,
				      final Display display,
				      final int maxAge,
				      final List<LangTag> uiLocales,
				      final List<LangTag> claimsLocales,
				      final JWT idTokenHint,
				      final String loginHint,
				      final List<ACR> acrValues,
				      final OIDCClaimsRequest claims,
				      final String purpose) {

		super(base, customParams);
		this.nonce = nonce;
		this.display = display;
		this.maxAge = maxAge;
		this.uiLocales = uiLocales == null ? null : Collections.unmodifiableList(new ArrayList<>(uiLocales));
		this.claimsLocales = claimsLocales == null ? null : Collections.unmodifiableList(new ArrayList<>(claimsLocales));
		this.idTokenHint = idTokenHint;
		this.loginHint = loginHint;
		this.acrValues = acrValues == null ? null : Collections.unmodifiableList(new ArrayList<>(acrValues));
		this.claims = claims;
		this.purpose = purpose;
	}


	/**
	 * Returns the nonce.
	 *
	 * @return The nonce, {@code null} if not specified.
	 */
	public Nonce getNonce() {

		return nonce;
	}


	/**
	 * Returns the display type.
	 *
	 * @return The display type, {@code null} if not specified.
	 */
	public Display getDisplay() {

		return display;
	}


	/**
	 * Returns the maximum authentication age.
	 *
	 * @return The maximum age in seconds, -1 if not specified.
	 */
	public int getMaxAge() {

		return maxAge;
	}


	/**
	 * Returns the UI locales.
	 *
	 * @return The UI locales, {@code null} if not specified.
	 */
	public List<LangTag> getUILocales() {

		return uiLocales;
	}


	/**
	 * Returns the claims locales.
	 *
	 * @return The claims locales, {@code null} if not specified.
	 */
	public List<LangTag> getClaimsLocales() {

		return claimsLocales;
	}


	/**
	 * Returns the ID token hint.
	 *
	 * @return The ID token hint, {@code null} if not specified.
	 */
	public JWT getIDTokenHint() {

		return idTokenHint;
	}


	/**
	 * Returns the login hint.
	 *
	 * @return The login hint, {@code null} if not specified.
	 */
	public String getLoginHint() {

		return loginHint;
	}


	/**
	 * Returns the requested ACR values.
	 *
	 * @return The ACR values, {@code null} if not specified.
	 */
	public List<ACR> getACRValues() {

		return acrValues;
	}


	/**
	 * Returns the claims request.
	 *
	 * @return The claims request, {@code null} if not specified.
	 */
	public OIDCClaimsRequest getOIDCClaims() {

		return claims;
	}


	/**
	 * Returns the purpose of the claims request (OpenID Connect for
	 * Identity Assurance 1.0).
	 *
	 * @return The purpose, {@code null} if not specified.
	 */
	public String getPurpose() {

		return purpose;
	}


	/**
	 * Returns the parameters of the request, the OAuth 2.0 ones and the
	 * OpenID Connect ones.
	 *
	 * @return The parameters.
	 */
	@Override
	public Map<String, List<String>> toParameters() {

		Map<String, List<String>> params = new LinkedHashMap<>(super.toParameters());

		if (nonce != null) {
			params.put("nonce", Collections.singletonList(nonce.getValue()));
		}
		if (display != null) {
			params.put("display", Collections.singletonList(display.toString()));
		}
		if (maxAge >= 0) {
			params.put("max_age", Collections.singletonList(Integer.toString(maxAge)));
		}
		if (uiLocales != null) {
			params.put("ui_locales", Collections.singletonList(join(uiLocales)));
		}
		if (claimsLocales != null) {
			params.put("claims_locales", Collections.singletonList(join(claimsLocales)));
		}
		if (idTokenHint != null) {
			params.put("id_token_hint", Collections.singletonList(idTokenHint.serialize()));
		}
		if (loginHint != null) {
			params.put("login_hint", Collections.singletonList(loginHint));
		}
		if (acrValues != null) {
			params.put("acr_values", Collections.singletonList(join(acrValues)));
		}
		if (claims != null) {
			params.put("claims", Collections.singletonList(claims.toJSONString()));
		}
		if (purpose != null) {
			params.put("purpose", Collections.singletonList(purpose));
		}
		return params;
	}


	private static String join(final List<?> list) {

		StringBuilder sb = new StringBuilder();
		for (Object o: list) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(o);
		}
		return sb.toString();
	}


	/**
	 * Parses an authentication request from a URI with a query string.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The authentication request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthenticationRequest parse(final URI uri)
		throws ParseException {

		URI endpoint;
		try {
			endpoint = new URI(uri.getScheme(), uri.getRawAuthority() == null ? null : uri.getAuthority(), uri.getPath(), null, null);
		} catch (Exception e) {
			endpoint = null;
		}
		return parse(endpoint, URLUtils.parseParameters(uri.getRawQuery()));
	}


	/**
	 * Parses an authentication request from the specified parameters.
	 *
	 * @param uri    The authorisation endpoint URI, {@code null} if not
	 *               specified.
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The authentication request.
	 *
	 * @throws ParseException If parsing failed, with the error object and
	 *                        the client ID, redirection URI, response
	 *                        mode and state where available.
	 */
	public static AuthenticationRequest parse(final URI uri, final Map<String, List<String>> params)
		throws ParseException {

		AuthorizationRequest base = AuthorizationRequest.parse(uri, params);

		final boolean jar = base.getRequestObject() != null || base.getRequestURI() != null;

		if (! jar) {
			if (base.getScope() == null || ! base.getScope().contains(OIDCScopeValue.OPENID)) {
				throw error(base, "The scope must include an openid value", null);
			}
			if (base.getRedirectionURI() == null) {
				throw error(base, "Missing redirect_uri parameter", null);
			}
		}

		String v = first(params, "nonce");
		Nonce nonce = v == null ? null : new Nonce(v);

		if (! jar && nonce == null && base.getResponseType() != null
			&& base.getResponseType().contains(OIDCResponseTypeValue.ID_TOKEN)) {
			throw error(base, "Missing nonce parameter: Required in the implicit and hybrid flows", null);
		}

		Display display = null;
		v = first(params, "display");
		if (v != null) {
			try {
				display = Display.parse(v);
			} catch (ParseException e) {
				throw error(base, "Invalid display parameter: " + e.getMessage(), e);
			}
		}

		int maxAge = -1;
		v = first(params, "max_age");
		if (v != null) {
			try {
				maxAge = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw error(base, "Invalid max_age parameter: " + v, e);
			}
			if (maxAge < 0) {
				throw error(base, "Invalid max_age parameter: " + v, null);
			}
		}

		List<LangTag> uiLocales;
		List<LangTag> claimsLocales;
		try {
			uiLocales = parseLangTags(first(params, "ui_locales"));
			claimsLocales = parseLangTags(first(params, "claims_locales"));
		} catch (LangTagException e) {
			throw error(base, "Invalid locales parameter: " + e.getMessage(), e);
		}

		JWT idTokenHint = null;
		v = first(params, "id_token_hint");
		if (v != null) {
			try {
				idTokenHint = JWTParser.parse(v);
			} catch (java.text.ParseException e) {
				throw error(base, "Invalid id_token_hint parameter: " + e.getMessage(), e);
			}
		}

		String loginHint = first(params, "login_hint");

		List<ACR> acrValues = null;
		v = first(params, "acr_values");
		if (v != null) {
			acrValues = new ArrayList<>();
			for (String s: v.trim().split("\\s+")) {
				acrValues.add(new ACR(s));
			}
		}

		OIDCClaimsRequest claims = null;
		v = first(params, "claims");
		if (v != null) {
			try {
				claims = OIDCClaimsRequest.parse(v);
			} catch (ParseException e) {
				throw error(base, "Invalid claims parameter: " + e.getMessage(), e);
			}
		}

		String purpose = first(params, "purpose");

		Map<String, List<String>> customParams = new LinkedHashMap<>(base.getCustomParameters());
		customParams.keySet().removeAll(OIDC_PARAM_NAMES);

		return new AuthenticationRequest(base, customParams, nonce, display, maxAge, uiLocales,
			claimsLocales, idTokenHint, loginHint, acrValues, claims, purpose);
	}


	private static String first(final Map<String, List<String>> params, final String name) {

		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		String v = values.get(0);
		return v == null || v.trim().isEmpty() ? null : v;
	}


	private static List<LangTag> parseLangTags(final String s)
		throws LangTagException {

		if (s == null) {
			return null;
		}
		List<LangTag> out = new ArrayList<>();
		for (String t: s.trim().split("\\s+")) {
			out.add(LangTag.parse(t));
		}
		return out;
	}


	private static ParseException error(final AuthorizationRequest base, final String message, final Throwable cause) {

		return new ParseException(message,
			OAuth2Error.INVALID_REQUEST.appendDescription(": " + message),
			base.getClientID(),
			base.getRedirectionURI(),
			base.impliedResponseMode(),
			base.getState(),
			cause);
	}


	/**
	 * Builder of authentication requests.
	 */
	public static class Builder {


		/**
		 * Builder of the OAuth 2.0 part.
		 */
		private final AuthorizationRequest.Builder base;


		private Nonce nonce;


		private Display display;


		private int maxAge = -1;


		private List<LangTag> uiLocales;


		private List<LangTag> claimsLocales;


		private JWT idTokenHint;


		private String loginHint;


		private List<ACR> acrValues;


		private OIDCClaimsRequest claims;


		private String purpose;


		/**
		 * Creates a new builder with the required parameters.
		 *
		 * @param rt          The response type. Must not be
		 *                    {@code null}.
		 * @param scope       The scope, with {@code openid}. Must not be
		 *                    {@code null}.
		 * @param clientID    The client ID. Must not be {@code null}.
		 * @param redirectURI The redirection URI. Must not be
		 *                    {@code null}.
		 */
		public Builder(final ResponseType rt,
			       final Scope scope,
			       final ClientID clientID,
			       final URI redirectURI) {

			base = new AuthorizationRequest.Builder(rt, clientID);
			base.scope(scope);
			base.redirectionURI(redirectURI);
		}


		/**
		 * Creates a new builder from an existing request.
		 *
		 * @param request The request. Must not be {@code null}.
		 */
		public Builder(final AuthenticationRequest request) {

			base = new AuthorizationRequest.Builder(request);
			nonce = request.getNonce();
			display = request.getDisplay();
			maxAge = request.getMaxAge();
			uiLocales = request.getUILocales();
			claimsLocales = request.getClaimsLocales();
			idTokenHint = request.getIDTokenHint();
			loginHint = request.getLoginHint();
			acrValues = request.getACRValues();
			claims = request.getOIDCClaims();
			purpose = request.getPurpose();
		}


		/**
		 * Sets the scope.
		 *
		 * @param scope The scope.
		 *
		 * @return This builder.
		 */
		public Builder scope(final Scope scope) {

			base.scope(scope);
			return this;
		}


		/**
		 * Sets the redirection URI.
		 *
		 * @param redirectURI The redirection URI.
		 *
		 * @return This builder.
		 */
		public Builder redirectionURI(final URI redirectURI) {

			base.redirectionURI(redirectURI);
			return this;
		}


		/**
		 * Sets the DPoP JWK thumbprint confirmation ({@code dpop_jkt}).
		 *
		 * @param dpopJKT The JWK thumbprint confirmation, {@code null} if
		 *                none.
		 *
		 * @return This builder.
		 */
		public Builder dPoPJWKThumbprintConfirmation(final JWKThumbprintConfirmation dpopJKT) {

			base.dPoPJWKThumbprintConfirmation(dpopJKT);
			return this;
		}


		/**
		 * Sets the claims request.
		 *
		 * @param claims The claims request, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder claims(final OIDCClaimsRequest claims) {

			this.claims = claims;
			return this;
		}


		/**
		 * Builds the authentication request.
		 *
		 * @return The authentication request.
		 */
		public AuthenticationRequest build() {

			AuthorizationRequest b = base.build();
			Map<String, List<String>> customParams = new LinkedHashMap<>(b.getCustomParameters());
			customParams.keySet().removeAll(OIDC_PARAM_NAMES);
			return new AuthenticationRequest(b, customParams, nonce, display, maxAge, uiLocales,
				claimsLocales, idTokenHint, loginHint, acrValues, claims, purpose);
		}
	}
}
