/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JWTClaimsSetUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;


/**
 * CIBA backchannel authentication request (OpenID CIBA Core, section
 * 7.1), a form-encoded {@code POST} with client authentication, either with
 * plain parameters or with a signed request JWT (section 7.1.1) carrying
 * them as claims.
 */
public class CIBARequest {


	/**
	 * The names of the registered parameters, and of the JWT claims of a
	 * signed request that are not request parameters.
	 */
	private static final Set<String> REGISTERED_PARAMETER_NAMES = Set.of(
		"scope", "client_notification_token", "acr_values", "login_hint_token", "id_token_hint",
		"login_hint", "binding_message", "user_code", "requested_expiry", "claims", "claims_locales",
		"purpose", "authorization_details", "resource", "request_context", "request",
		"iss", "aud", "exp", "iat", "nbf", "jti");


	private final URI endpoint;


	private final ClientAuthentication clientAuth;


	private final Scope scope;


	private final BearerAccessToken clientNotificationToken;


	private final List<ACR> acrValues;


	private final LoginHintToken loginHintToken;


	private final JWT idTokenHint;


	private final String loginHint;


	private final String bindingMessage;


	private final Secret userCode;


	private final Integer requestedExpiry;


	private final OIDCClaimsRequest claims;


	private final List<LangTag> claimsLocales;


	private final String purpose;


	private final List<AuthorizationDetail> authorizationDetails;


	private final List<URI> resources;


	private final JSONObject context;


	private final Map<String,List<String>> customParams;


	private final SignedJWT requestJWT;


	/**
	 * The parsed parameters of a request.
	 */
	private static final class Params {

		Scope scope;
		BearerAccessToken clientNotificationToken;
		List<ACR> acrValues;
		LoginHintToken loginHintToken;
		JWT idTokenHint;
		String loginHint;
		String bindingMessage;
		Secret userCode;
		Integer requestedExpiry;
		OIDCClaimsRequest claims;
		List<LangTag> claimsLocales;
		String purpose;
		List<AuthorizationDetail> authorizationDetails;
		List<URI> resources;
		JSONObject context;
		Map<String,List<String>> customParams = new LinkedHashMap<>();
	}


	/**
	 * Creates a new CIBA request from parsed parameters.
	 */
	private CIBARequest(final URI endpoint,
			    final ClientAuthentication clientAuth,
			    final Params p,
			    final SignedJWT requestJWT) {

		this.endpoint = endpoint;
		this.clientAuth = clientAuth;
		this.scope = p.scope;
		this.clientNotificationToken = p.clientNotificationToken;
		this.acrValues = p.acrValues;
		this.loginHintToken = p.loginHintToken;
		this.idTokenHint = p.idTokenHint;
		this.loginHint = p.loginHint;
		this.bindingMessage = p.bindingMessage;
		this.userCode = p.userCode;
		this.requestedExpiry = p.requestedExpiry;
		this.claims = p.claims;
		this.claimsLocales = p.claimsLocales;
		this.purpose = p.purpose;
		this.authorizationDetails = p.authorizationDetails;
		this.resources = p.resources;
		this.context = p.context;
		this.customParams = Collections.unmodifiableMap(p.customParams);
		this.requestJWT = requestJWT;
	}


	/**
	 * Returns the endpoint URI.
	 *
	 * @return The endpoint URI.
	 */
	public URI getEndpointURI() {

		return endpoint;
	}


	/**
	 * Returns the client authentication.
	 *
	 * @return The client authentication.
	 */
	public ClientAuthentication getClientAuthentication() {

		return clientAuth;
	}


	/**
	 * Returns the requested scope, which may be modified in place.
	 *
	 * @return The scope, {@code null} if none.
	 */
	public Scope getScope() {

		return scope;
	}


	/**
	 * Returns the client notification token for the ping and push modes.
	 *
	 * @return The token, {@code null} if none.
	 */
	public BearerAccessToken getClientNotificationToken() {

		return clientNotificationToken;
	}


	/**
	 * Returns the requested ACR values.
	 *
	 * @return The ACR values, {@code null} if none.
	 */
	public List<ACR> getACRValues() {

		return acrValues;
	}


	/**
	 * Returns the type of the end-user hint.
	 *
	 * @return The hint type.
	 */
	public CIBAHintType getHintType() {

		if (loginHintToken != null) {
			return CIBAHintType.LOGIN_HINT_TOKEN;
		} else if (idTokenHint != null) {
			return CIBAHintType.ID_TOKEN_HINT;
		} else {
			return CIBAHintType.LOGIN_HINT;
		}
	}


	/**
	 * Returns the login hint token.
	 *
	 * @return The {@code login_hint_token}, {@code null} if none.
	 */
	public LoginHintToken getLoginHintToken() {

		return loginHintToken;
	}


	/**
	 * Returns the ID token hint.
	 *
	 * @return The {@code id_token_hint}, {@code null} if none.
	 */
	public JWT getIDTokenHint() {

		return idTokenHint;
	}


	/**
	 * Returns the login hint.
	 *
	 * @return The {@code login_hint}, {@code null} if none.
	 */
	public String getLoginHint() {

		return loginHint;
	}


	/**
	 * Returns the binding message.
	 *
	 * @return The {@code binding_message}, {@code null} if none.
	 */
	public String getBindingMessage() {

		return bindingMessage;
	}


	/**
	 * Returns the user code.
	 *
	 * @return The {@code user_code}, {@code null} if none.
	 */
	public Secret getUserCode() {

		return userCode;
	}


	/**
	 * Returns the requested expiry of the {@code auth_req_id}.
	 *
	 * @return The {@code requested_expiry} in seconds, {@code null} if
	 *         none.
	 */
	public Integer getRequestedExpiry() {

		return requestedExpiry;
	}


	/**
	 * Returns the OpenID claims request.
	 *
	 * @return The {@code claims}, {@code null} if none.
	 */
	public OIDCClaimsRequest getOIDCClaims() {

		return claims;
	}


	/**
	 * Returns the preferred locales of the claims.
	 *
	 * @return The {@code claims_locales}, {@code null} if none.
	 */
	public List<LangTag> getClaimsLocales() {

		return claimsLocales;
	}


	/**
	 * Returns the purpose (OpenID Connect for Identity Assurance).
	 *
	 * @return The {@code purpose}, {@code null} if none.
	 */
	public String getPurpose() {

		return purpose;
	}


	/**
	 * Returns the authorisation details (RFC 9396).
	 *
	 * @return The {@code authorization_details}, {@code null} if none.
	 */
	public List<AuthorizationDetail> getAuthorizationDetails() {

		return authorizationDetails;
	}


	/**
	 * Returns the resource indicators (RFC 8707).
	 *
	 * @return The {@code resource} URIs, {@code null} if none.
	 */
	public List<URI> getResources() {

		return resources;
	}


	/**
	 * Returns the request context.
	 *
	 * @return The {@code request_context} JSON object, {@code null} if
	 *         none.
	 */
	public JSONObject getContext() {

		return context;
	}


	/**
	 * Returns the custom (not registered) parameters.
	 *
	 * @return The custom parameters, empty if none.
	 */
	public Map<String,List<String>> getCustomParameters() {

		return customParams;
	}


	/**
	 * Returns the signed request JWT.
	 *
	 * @return The {@code request} JWT, {@code null} for a plain request.
	 */
	public SignedJWT getRequestJWT() {

		return requestJWT;
	}


	/**
	 * Indicates whether this request is signed.
	 *
	 * @return {@code true} if a request JWT is present.
	 */
	public boolean isSigned() {

		return requestJWT != null;
	}


	/**
	 * Returns the form parameters of this request, without the client
	 * authentication: only {@code request} for a signed request.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {

		Map<String,List<String>> params = new LinkedHashMap<>();

		if (requestJWT != null) {
			params.put("request", List.of(requestJWT.serialize()));
			return params;
		}

		if (scope != null) {
			params.put("scope", List.of(scope.toString()));
		}
		if (clientNotificationToken != null) {
			params.put("client_notification_token", List.of(clientNotificationToken.getValue()));
		}
		if (acrValues != null) {
			List<String> values = new ArrayList<>();
			for (ACR acr: acrValues) {
				values.add(acr.getValue());
			}
			params.put("acr_values", List.of(String.join(" ", values)));
		}
		if (loginHintToken != null) {
			params.put("login_hint_token", List.of(loginHintToken.getValue()));
		}
		if (idTokenHint != null) {
			params.put("id_token_hint", List.of(idTokenHint.serialize()));
		}
		if (loginHint != null) {
			params.put("login_hint", List.of(loginHint));
		}
		if (bindingMessage != null) {
			params.put("binding_message", List.of(bindingMessage));
		}
		if (userCode != null) {
			params.put("user_code", List.of(userCode.getValue()));
		}
		if (requestedExpiry != null) {
			params.put("requested_expiry", List.of(requestedExpiry.toString()));
		}
		if (claims != null) {
			params.put("claims", List.of(claims.toJSONObject().toJSONString()));
		}
		if (claimsLocales != null) {
			params.put("claims_locales", List.of(String.join(" ", LangTagUtils.toStringList(claimsLocales))));
		}
		if (purpose != null) {
			params.put("purpose", List.of(purpose));
		}
		if (authorizationDetails != null) {
			params.put("authorization_details", List.of(AuthorizationDetail.toJSONArray(authorizationDetails).toJSONString()));
		}
		if (resources != null) {
			List<String> values = new ArrayList<>();
			for (URI uri: resources) {
				values.add(uri.toString());
			}
			params.put("resource", values);
		}
		if (context != null) {
			params.put("request_context", List.of(context.toJSONString()));
		}

		params.putAll(customParams);

		return params;
	}


	/**
	 * Returns the HTTP {@code POST} request, with the client
	 * authentication applied.
	 *
	 * @return The HTTP request.
	 */
	public HTTPRequest toHTTPRequest() {

		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, endpoint);
		httpRequest.setEntityContentType(ContentType.APPLICATION_URLENCODED);
		httpRequest.setBody(URLUtils.serializeParameters(toParameters()));
		clientAuth.applyTo(httpRequest);
		return httpRequest;
	}


	/**
	 * Returns a parse exception with an {@code invalid_request} error.
	 */
	private static ParseException invalidRequest(final String message) {

		return new ParseException(message, OAuth2Error.INVALID_REQUEST.appendDescription(": " + message));
	}


	/**
	 * Returns the single value of a parameter.
	 */
	private static String single(final Map<String,List<String>> params, final String name)
		throws ParseException {

		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		if (values.size() > 1) {
			throw invalidRequest("Multiple " + name + " parameters");
		}
		String v = values.get(0);
		return v == null || v.isBlank() ? null : v;
	}


	/**
	 * Parses a JSON string with json-smart.
	 */
	private static Object parseJSON(final String name, final String json)
		throws ParseException {

		try {
			return new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(json);
		} catch (net.minidev.json.parser.ParseException e) {
			throw invalidRequest("Invalid " + name + " parameter: " + e.getMessage());
		}
	}


	/**
	 * Parses the request parameters, checking that exactly one end-user
	 * hint is present.
	 */
	private static Params parseParams(final Map<String,List<String>> params, final Set<String> clientAuthParamNames)
		throws ParseException {

		Params p = new Params();

		String v = single(params, "scope");
		if (v == null) {
			throw invalidRequest("Missing required scope parameter");
		}
		p.scope = Scope.parse(v);

		v = single(params, "client_notification_token");
		if (v != null) {
			p.clientNotificationToken = new BearerAccessToken(v);
		}

		v = single(params, "acr_values");
		if (v != null) {
			p.acrValues = new ArrayList<>();
			for (String acr: v.trim().split("\\s+")) {
				p.acrValues.add(new ACR(acr));
			}
		}

		int numHints = 0;

		v = single(params, "login_hint_token");
		if (v != null) {
			p.loginHintToken = new LoginHintToken(v);
			numHints++;
		}

		v = single(params, "id_token_hint");
		if (v != null) {
			try {
				p.idTokenHint = JWTParser.parse(v);
			} catch (java.text.ParseException e) {
				throw invalidRequest("Invalid id_token_hint parameter: " + e.getMessage());
			}
			numHints++;
		}

		v = single(params, "login_hint");
		if (v != null) {
			p.loginHint = v;
			numHints++;
		}

		if (numHints != 1) {
			throw invalidRequest("Exactly one of login_hint_token, id_token_hint or login_hint must be present");
		}

		p.bindingMessage = single(params, "binding_message");

		v = single(params, "user_code");
		if (v != null) {
			p.userCode = new Secret(v);
		}

		v = single(params, "requested_expiry");
		if (v != null) {
			try {
				p.requestedExpiry = Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				throw invalidRequest("The requested_expiry parameter must be an integer");
			}
			if (p.requestedExpiry < 1) {
				throw invalidRequest("The requested_expiry parameter must be a positive integer");
			}
		}

		v = single(params, "claims");
		if (v != null) {
			Object o = parseJSON("claims", v);
			if (! (o instanceof JSONObject)) {
				throw invalidRequest("The claims parameter must be a JSON object");
			}
			p.claims = OIDCClaimsRequest.parse((JSONObject) o);
		}

		v = single(params, "claims_locales");
		if (v != null) {
			List<String> tags = new ArrayList<>();
			Collections.addAll(tags, v.trim().split("\\s+"));
			try {
				p.claimsLocales = LangTagUtils.parseLangTagList(tags);
			} catch (LangTagException e) {
				throw invalidRequest("Invalid claims_locales parameter: " + e.getMessage());
			}
		}

		p.purpose = single(params, "purpose");

		v = single(params, "authorization_details");
		if (v != null) {
			Object o = parseJSON("authorization_details", v);
			if (! (o instanceof JSONArray)) {
				throw invalidRequest("The authorization_details parameter must be a JSON array");
			}
			List<JSONObject> list = new ArrayList<>();
			for (Object item: (JSONArray) o) {
				if (! (item instanceof JSONObject)) {
					throw invalidRequest("The authorization_details parameter must be a JSON array of objects");
				}
				list.add((JSONObject) item);
			}
			p.authorizationDetails = AuthorizationDetail.parseList(list);
		}

		List<String> values = params.get("resource");
		if (values != null && ! values.isEmpty()) {
			p.resources = new ArrayList<>();
			for (String s: values) {
				URI uri;
				try {
					uri = new URI(s);
				} catch (URISyntaxException e) {
					throw invalidRequest("Invalid resource parameter: " + e.getMessage());
				}
				if (! uri.isAbsolute() || uri.getFragment() != null) {
					throw invalidRequest("The resource parameter must be an absolute URI without a fragment");
				}
				p.resources.add(uri);
			}
		}

		v = single(params, "request_context");
		if (v != null) {
			Object o = parseJSON("request_context", v);
			if (! (o instanceof JSONObject)) {
				throw invalidRequest("The request_context parameter must be a JSON object");
			}
			p.context = (JSONObject) o;
		}

		for (Map.Entry<String,List<String>> en: params.entrySet()) {
			if (! REGISTERED_PARAMETER_NAMES.contains(en.getKey()) && ! clientAuthParamNames.contains(en.getKey())) {
				p.customParams.put(en.getKey(), en.getValue());
			}
		}

		return p;
	}


	/**
	 * Parses a CIBA request from the specified HTTP request. A signed
	 * request is parsed with the (not yet verified) claims of its
	 * {@code request} JWT as parameters.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The CIBA request.
	 *
	 * @throws ParseException If the request is invalid, with an
	 *                        {@code invalid_request} or
	 *                        {@code invalid_client} error object.
	 */
	public static CIBARequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		if (! HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
			throw invalidRequest("The HTTP request method must be POST");
		}

		ClientAuthentication clientAuth = ClientAuthentication.parse(httpRequest);

		if (clientAuth == null) {
			throw new ParseException("Missing client authentication", OAuth2Error.INVALID_CLIENT);
		}

		Map<String,List<String>> params = httpRequest.getBodyAsFormParameters();

		URI endpoint = httpRequest.getURI();

		String requestValue = single(params, "request");

		if (requestValue == null) {
			return new CIBARequest(endpoint, clientAuth, parseParams(params, clientAuth.getFormParameterNames()), null);
		}

		SignedJWT jwt;
		JWTClaimsSet jwtClaims;
		try {
			jwt = SignedJWT.parse(requestValue);
			jwtClaims = jwt.getJWTClaimsSet();
		} catch (java.text.ParseException e) {
			throw invalidRequest("Invalid request JWT: " + e.getMessage());
		}

		Map<String,List<String>> claimParams = JWTClaimsSetUtils.toMultiValuedParameters(jwtClaims);

		return new CIBARequest(endpoint, clientAuth, parseParams(claimParams, Collections.emptySet()), jwt);
	}
}
