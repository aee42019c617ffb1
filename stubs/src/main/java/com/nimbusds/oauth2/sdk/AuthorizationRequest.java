/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.sdk.Prompt;


/**
 * OAuth 2.0 authorisation request (RFC 6749, section 4.1.1), with PKCE
 * (RFC 7636), JAR (RFC 9101), rich authorisation details (RFC 9396),
 * resource indicators (RFC 8707), response modes, {@code prompt} and DPoP
 * {@code dpop_jkt} (RFC 9449). Other parameters are kept as custom ones.
 */
@Immutable
public class AuthorizationRequest extends AbstractRequest {


	/**
	 * The names of the parameters of this class.
	 */
	private static final Set<String> REGISTERED_PARAMETER_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"response_type", "client_id", "redirect_uri", "scope", "state", "response_mode",
		"code_challenge", "code_challenge_method", "authorization_details", "resource",
		"include_granted_scopes", "request", "request_uri", "prompt", "dpop_jkt")));


	/**
	 * The response type, {@code null} if not specified (JAR).
	 */
	private final ResponseType rt;


	/**
	 * The client ID.
	 */
	private final ClientID clientID;


	/**
	 * The redirection URI, {@code null} if not specified.
	 */
	private final URI redirectURI;


	/**
	 * The scope, {@code null} if not specified.
	 */
	private final Scope scope;


	/**
	 * The state, {@code null} if not specified.
	 */
	private final State state;


	/**
	 * The response mode, {@code null} if not specified.
	 */
	private final ResponseMode rm;


	/**
	 * The PKCE code challenge, {@code null} if not specified.
	 */
	private final CodeChallenge codeChallenge;


	/**
	 * The PKCE code challenge method, {@code null} if not specified.
	 */
	private final CodeChallengeMethod codeChallengeMethod;


	/**
	 * The authorisation details, {@code null} if not specified.
	 */
	private final List<AuthorizationDetail> authorizationDetails;


	/**
	 * The resource URIs, {@code null} if not specified.
	 */
	private final List<URI> resources;


	/**
	 * The {@code include_granted_scopes} flag.
	 */
	private final boolean includeGrantedScopes;


	/**
	 * The request object, {@code null} if not specified.
	 */
	private final JWT requestObject;


	/**
	 * The request URI, {@code null} if not specified.
	 */
	private final URI requestURI;


	/**
	 * The prompt, {@code null} if not specified.
	 */
	private final Prompt prompt;


	/**
	 * The DPoP JWK thumbprint confirmation, {@code null} if not specified.
	 */
	private final JWKThumbprintConfirmation dpopJKT;


	/**
	 * The custom parameters, empty if none.
	 */
	private final Map<String,List<String>> customParams;


	/**
	 * Creates a new authorisation request from the builder values.
	 */
	private AuthorizationRequest(final Builder b) {
		super(b.endpoint);
		rt = b.rt;
		clientID = b.clientID;
		redirectURI = b.redirectURI;
		scope = b.scope;
		state = b.state;
		rm = b.rm;
		codeChallenge = b.codeChallenge;
		codeChallengeMethod = b.codeChallengeMethod;
		authorizationDetails = b.authorizationDetails;
		resources = b.resources;
		includeGrantedScopes = b.includeGrantedScopes;
		requestObject = b.requestObject;
		requestURI = b.requestURI;
		prompt = b.prompt;
		dpopJKT = b.dpopJKT;
		customParams = Collections.unmodifiableMap(new LinkedHashMap<>(b.customParams));
	}


	/**
	 * Creates a new authorisation request with the values of another
	 * one, for subclasses.
	 *
	 * @param other        The other request. Must not be {@code null}.
	 * @param customParams The custom parameters to use instead of those of
	 *                     the other request, {@code null} for none.
	 */
	protected AuthorizationRequest(final AuthorizationRequest other, final Map<String,List<String>> customParams) {
		super(other.getEndpointURI());
		rt = other.rt;
		clientID = other.clientID;
		redirectURI = other.redirectURI;
		scope = other.scope;
		state = other.state;
		rm = other.rm;
		codeChallenge = other.codeChallenge;
		codeChallengeMethod = other.codeChallengeMethod;
		authorizationDetails = other.authorizationDetails;
		resources = other.resources;
		includeGrantedScopes = other.includeGrantedScopes;
		requestObject = other.requestObject;
		requestURI = other.requestURI;
		prompt = other.prompt;
		dpopJKT = other.dpopJKT;
		this.customParams = customParams != null ? Collections.unmodifiableMap(new LinkedHashMap<>(customParams)) : Collections.emptyMap();
	}


	/**
	 * Returns the response type.
	 *
	 * @return The response type, {@code null} if not specified (JAR).
	 */
	public ResponseType getResponseType() {
		return rt;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the redirection URI.
	 *
	 * @return The redirection URI, {@code null} if not specified.
	 */
	public URI getRedirectionURI() {
		return redirectURI;
	}


	/**
	 * Returns the scope.
	 *
	 * @return The scope, {@code null} if not specified.
	 */
	public Scope getScope() {
		return scope;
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
	 * Returns the response mode.
	 *
	 * @return The response mode, {@code null} if not specified.
	 */
	public ResponseMode getResponseMode() {
		return rm;
	}


	/**
	 * Returns the response mode in effect: the specified one (with
	 * {@code jwt} resolved to {@code query.jwt} or {@code fragment.jwt}),
	 * else {@code fragment} for response types with {@code token} or
	 * {@code id_token}, else {@code query}.
	 *
	 * @return The response mode.
	 */
	public ResponseMode impliedResponseMode() {
		boolean fragment = rt != null && (rt.contains(ResponseType.Value.TOKEN) || rt.contains(new ResponseType.Value("id_token")));
		if (ResponseMode.JWT.equals(rm)) {
			return fragment ? ResponseMode.FRAGMENT_JWT : ResponseMode.QUERY_JWT;
		}
		if (rm != null) {
			return rm;
		}
		return fragment ? ResponseMode.FRAGMENT : ResponseMode.QUERY;
	}


	/**
	 * Returns the PKCE code challenge.
	 *
	 * @return The code challenge, {@code null} if not specified.
	 */
	public CodeChallenge getCodeChallenge() {
		return codeChallenge;
	}


	/**
	 * Returns the PKCE code challenge method.
	 *
	 * @return The method, {@code null} if not specified.
	 */
	public CodeChallengeMethod getCodeChallengeMethod() {
		return codeChallengeMethod;
	}


	/**
	 * Returns the authorisation details (RFC 9396).
	 *
	 * @return The authorisation details, {@code null} if not specified.
	 */
	public List<AuthorizationDetail> getAuthorizationDetails() {
		return authorizationDetails;
	}


	/**
	 * Returns the resource URIs (RFC 8707).
	 *
	 * @return The resource URIs, {@code null} if not specified.
	 */
	public List<URI> getResources() {
		return resources;
	}


	/**
	 * Returns the {@code include_granted_scopes} flag.
	 *
	 * @return {@code true} if previously granted scopes are to be
	 *         included.
	 */
	public boolean includeGrantedScopes() {
		return includeGrantedScopes;
	}


	/**
	 * Returns the request object (RFC 9101).
	 *
	 * @return The request object, {@code null} if not specified.
	 */
	public JWT getRequestObject() {
		return requestObject;
	}


	/**
	 * Returns the request URI (RFC 9101, RFC 9126).
	 *
	 * @return The request URI, {@code null} if not specified.
	 */
	public URI getRequestURI() {
		return requestURI;
	}


	/**
	 * Returns {@code true} if the request has a request object or
	 * request URI.
	 *
	 * @return {@code true} for a JAR.
	 */
	public boolean specifiesRequestObject() {
		return requestObject != null || requestURI != null;
	}


	/**
	 * Returns the prompt.
	 *
	 * @return The prompt, {@code null} if not specified.
	 */
	public Prompt getPrompt() {
		return prompt;
	}


	/**
	 * Returns the DPoP JWK thumbprint confirmation ({@code dpop_jkt}).
	 *
	 * @return The confirmation, {@code null} if not specified.
	 */
	public JWKThumbprintConfirmation getDPoPJWKThumbprintConfirmation() {
		return dpopJKT;
	}


	/**
	 * Returns the custom parameters.
	 *
	 * @return The custom parameters, empty map if none.
	 */
	public Map<String,List<String>> getCustomParameters() {
		return customParams;
	}


	/**
	 * Returns the parameters of the request.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>(customParams);
		if (rt != null) {
			params.put("response_type", Collections.singletonList(rt.toString()));
		}
		params.put("client_id", Collections.singletonList(clientID.getValue()));
		if (redirectURI != null) {
			params.put("redirect_uri", Collections.singletonList(redirectURI.toString()));
		}
		if (scope != null) {
			params.put("scope", Collections.singletonList(scope.toString()));
		}
		if (state != null) {
			params.put("state", Collections.singletonList(state.getValue()));
		}
		if (rm != null) {
			params.put("response_mode", Collections.singletonList(rm.getValue()));
		}
		if (codeChallenge != null) {
			params.put("code_challenge", Collections.singletonList(codeChallenge.getValue()));
			if (codeChallengeMethod != null) {
				params.put("code_challenge_method", Collections.singletonList(codeChallengeMethod.getValue()));
			}
		}
		if (authorizationDetails != null) {
			params.put("authorization_details", Collections.singletonList(AuthorizationDetail.toJSONArray(authorizationDetails).toJSONString()));
		}
		if (resources != null) {
			List<String> list = new ArrayList<>();
			for (URI r: resources) {
				list.add(r.toString());
			}
			params.put("resource", list);
		}
		if (includeGrantedScopes) {
			params.put("include_granted_scopes", Collections.singletonList("true"));
		}
		if (requestObject != null) {
			params.put("request", Collections.singletonList(requestObject.serialize()));
		}
		if (requestURI != null) {
			params.put("request_uri", Collections.singletonList(requestURI.toString()));
		}
		if (prompt != null) {
			params.put("prompt", Collections.singletonList(prompt.toString()));
		}
		if (dpopJKT != null) {
			params.put("dpop_jkt", Collections.singletonList(dpopJKT.getValue().toString()));
		}
		return params;
	}


	/**
	 * Returns the parameters as the JWT claims set of a request object
	 * (RFC 9101): single values as strings, several values as string
	 * arrays, {@code claims} and {@code authorization_details} as JSON;
	 * {@code request} and {@code request_uri} are left out.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet toJWTClaimsSet() {
		// The SDK throws IllegalStateException when the request already has a request object or
		// request URI; this stub just leaves those two parameters out.
		JWTClaimsSet.Builder b = new JWTClaimsSet.Builder();
		for (Map.Entry<String,List<String>> en: toParameters().entrySet()) {
			String name = en.getKey();
			List<String> values = en.getValue();
			if ("request".equals(name) || "request_uri".equals(name) || values == null || values.isEmpty()) {
				continue;
			}
			Object value = values.size() == 1 ? values.get(0) : new ArrayList<>(values);
			if (("claims".equals(name) || "authorization_details".equals(name)) && values.size() == 1) {
				try {
					value = new JSONParser(JSONParser.MODE_RFC4627).parse(values.get(0));
				} catch (net.minidev.json.parser.ParseException e) {
					// keep the string
				}
			}
			b.claim(name, value);
		}
		return b.build();
	}


	/**
	 * Returns the URL-encoded query string of the parameters.
	 *
	 * @return The query string.
	 */
	public String toQueryString() {
		return URLUtils.serializeParameters(toParameters());
	}


	/**
	 * Returns the URI of the request: the endpoint with the query string.
	 *
	 * @return The URI.
	 */
	public URI toURI() {
		if (getEndpointURI() == null) {
			throw new SerializeException("The authorization endpoint URI is not specified");
		}
		String base = getEndpointURI().toString();
		return URI.create(base + (base.contains("?") ? "&" : "?") + toQueryString());
	}


	/**
	 * Returns the HTTP GET request with the parameters in the query
	 * string.
	 */
	@Override
	public HTTPRequest toHTTPRequest() {
		return new HTTPRequest(HTTPRequest.Method.GET, toURI());
	}


	/**
	 * Parses an authorisation request from a URI with a query string.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The authorisation request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthorizationRequest parse(final URI uri)
		throws ParseException {
		URI endpoint;
		try {
			endpoint = new URI(uri.getScheme(), uri.getRawAuthority() == null ? null : uri.getAuthority(), uri.getPath(), null, null);
		} catch (URISyntaxException e) {
			endpoint = null;
		}
		return parse(endpoint, URLUtils.parseParameters(uri.getRawQuery()));
	}


	/**
	 * Returns the single value of a parameter.
	 */
	private static String first(final Map<String,List<String>> params, final String name) {
		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		String v = values.get(0);
		return v == null || v.isBlank() ? null : v;
	}


	/**
	 * Parses an authorisation request from its parameters (RFC 6749,
	 * section 4.1.1; RFC 9101 when {@code request} or {@code request_uri}
	 * is present, where only {@code client_id} is required).
	 *
	 * @param uri    The authorisation endpoint URI, {@code null} if not
	 *               specified.
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The authorisation request.
	 *
	 * @throws ParseException If parsing failed, with the error object and,
	 *                        once known, the client ID, redirection URI,
	 *                        response mode and state for an error
	 *                        redirect.
	 */
	public static AuthorizationRequest parse(final URI uri, final Map<String,List<String>> params)
		throws ParseException {

		// Client ID, required
		String v = first(params, "client_id");
		if (v == null) {
			String msg = "Missing client_id parameter";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}
		ClientID clientID = new ClientID(v);

		// Redirection URI, an invalid one isn't redirected to
		URI redirectURI = null;
		v = first(params, "redirect_uri");
		if (v != null) {
			try {
				redirectURI = new URI(v);
			} catch (URISyntaxException e) {
				String msg = "Invalid redirect_uri parameter: " + e.getMessage();
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), clientID, null, null, null, e);
			}
		}

		State state = State.parse(first(params, "state"));

		ResponseMode rm = null;
		v = first(params, "response_mode");
		if (v != null) {
			rm = new ResponseMode(v);
		}

		// Request object / URI (JAR)
		JWT requestObject = null;
		URI requestURI = null;
		v = first(params, "request");
		String requestURIString = first(params, "request_uri");
		if (v != null && requestURIString != null) {
			String msg = "Invalid request: Found mutually exclusive request and request_uri parameters";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), clientID, redirectURI, rm, state);
		}
		if (v != null) {
			try {
				requestObject = JWTParser.parse(v);
			} catch (java.text.ParseException e) {
				String msg = "Invalid request parameter: " + e.getMessage();
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST_OBJECT.appendDescription(": " + msg), clientID, redirectURI, rm, state, e);
			}
		}
		if (requestURIString != null) {
			try {
				requestURI = new URI(requestURIString);
			} catch (URISyntaxException e) {
				String msg = "Invalid request_uri parameter: " + e.getMessage();
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST_URI.appendDescription(": " + msg), clientID, redirectURI, rm, state, e);
			}
		}
		boolean jar = requestObject != null || requestURI != null;

		// Response type, required unless JAR
		ResponseType rt = null;
		v = first(params, "response_type");
		if (v != null) {
			try {
				rt = ResponseType.parse(v);
			} catch (ParseException e) {
				String msg = "Invalid response_type parameter";
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), clientID, redirectURI, rm, state, e);
			}
		} else if (! jar) {
			String msg = "Missing response_type parameter";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), clientID, redirectURI, rm, state);
		}

		// Response mode from here on as implied
		ResponseMode impliedRM = new Builder(rt, clientID).responseMode(rm).build().impliedResponseMode();

		Scope scope = Scope.parse(first(params, "scope"));

		CodeChallenge codeChallenge = null;
		CodeChallengeMethod codeChallengeMethod = null;
		v = first(params, "code_challenge");
		if (v != null) {
			try {
				codeChallenge = CodeChallenge.parse(v);
			} catch (ParseException e) {
				String msg = "Invalid code_challenge parameter";
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), clientID, redirectURI, impliedRM, state, e);
			}
			v = first(params, "code_challenge_method");
			if (v != null) {
				codeChallengeMethod = CodeChallengeMethod.parse(v);
			}
		}

		List<AuthorizationDetail> authorizationDetails = null;
		v = first(params, "authorization_details");
		if (v != null) {
			try {
				authorizationDetails = AuthorizationDetail.parseList(v);
			} catch (ParseException e) {
				String msg = "Invalid authorization_details parameter: " + e.getMessage();
				throw new ParseException(msg, OAuth2Error.INVALID_AUTHORIZATION_DETAILS.setDescription(msg), clientID, redirectURI, impliedRM, state, e);
			}
		}

		List<URI> resources = null;
		List<String> values = params.get("resource");
		if (values != null && ! values.isEmpty()) {
			resources = new ArrayList<>();
			for (String s: values) {
				URI r = null;
				try {
					r = s != null ? new URI(s) : null;
				} catch (URISyntaxException e) {
					// handled below
				}
				if (r == null || ! r.isAbsolute() || r.getRawFragment() != null) {
					String msg = "Illegal resource parameter: Must be an absolute URI without a fragment: " + s;
					throw new ParseException(msg, new ErrorObject("invalid_target", msg, 400), clientID, redirectURI, impliedRM, state);
				}
				resources.add(r);
			}
		}

		boolean includeGrantedScopes = "true".equals(first(params, "include_granted_scopes"));

		Prompt prompt = null;
		v = first(params, "prompt");
		if (v != null) {
			try {
				prompt = Prompt.parse(v);
			} catch (ParseException e) {
				String msg = "Invalid prompt parameter: " + e.getMessage();
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg), clientID, redirectURI, impliedRM, state, e);
			}
		}

		JWKThumbprintConfirmation dpopJKT = null;
		v = first(params, "dpop_jkt");
		if (v != null) {
			dpopJKT = new JWKThumbprintConfirmation(new Base64URL(v));
		}

		Builder b = new Builder(rt, clientID)
			.endpointURI(uri)
			.redirectionURI(redirectURI)
			.scope(scope)
			.state(state)
			.responseMode(rm)
			.codeChallenge(codeChallenge, codeChallengeMethod)
			.authorizationDetails(authorizationDetails)
			.resources(resources)
			.includeGrantedScopes(includeGrantedScopes)
			.requestObject(requestObject)
			.requestURI(requestURI)
			.prompt(prompt)
			.dPoPJWKThumbprintConfirmation(dpopJKT);

		for (Map.Entry<String,List<String>> en: params.entrySet()) {
			if (! REGISTERED_PARAMETER_NAMES.contains(en.getKey())) {
				b.customParameter(en.getKey(), en.getValue());
			}
		}
		return b.build();
	}


	/**
	 * Builder of authorisation requests.
	 */
	public static class Builder {


		private URI endpoint;


		private ResponseType rt;


		private final ClientID clientID;


		private URI redirectURI;


		private Scope scope;


		private State state;


		private ResponseMode rm;


		private CodeChallenge codeChallenge;


		private CodeChallengeMethod codeChallengeMethod;


		private List<AuthorizationDetail> authorizationDetails;


		private List<URI> resources;


		private boolean includeGrantedScopes;


		private JWT requestObject;


		private URI requestURI;


		private Prompt prompt;


		private JWKThumbprintConfirmation dpopJKT;


		private final Map<String,List<String>> customParams = new LinkedHashMap<>();


		/**
		 * Creates a new builder.
		 *
		 * @param rt       The response type, {@code null} only for a
		 *                 JAR.
		 * @param clientID The client ID. Must not be {@code null}.
		 */
		public Builder(final ResponseType rt, final ClientID clientID) {
			// The SDK builder also throws IllegalArgumentException on a null response type and has
			// separate constructors for JAR requests; this stub accepts null.
			if (clientID == null) {
				throw new IllegalArgumentException("The client ID must not be null");
			}
			this.rt = rt;
			this.clientID = clientID;
		}


		/**
		 * Creates a new builder with the values of an existing request.
		 *
		 * @param request The request. Must not be {@code null}.
		 */
		public Builder(final AuthorizationRequest request) {
			endpoint = request.getEndpointURI();
			rt = request.rt;
			clientID = request.clientID;
			redirectURI = request.redirectURI;
			scope = request.scope;
			state = request.state;
			rm = request.rm;
			codeChallenge = request.codeChallenge;
			codeChallengeMethod = request.codeChallengeMethod;
			authorizationDetails = request.authorizationDetails;
			resources = request.resources;
			includeGrantedScopes = request.includeGrantedScopes;
			requestObject = request.requestObject;
			requestURI = request.requestURI;
			prompt = request.prompt;
			dpopJKT = request.dpopJKT;
			customParams.putAll(request.customParams);
		}


		/**
		 * Sets the endpoint URI.
		 *
		 * @param uri The URI, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder endpointURI(final URI uri) {
			endpoint = uri;
			return this;
		}


		/**
		 * Sets the redirection URI.
		 *
		 * @param uri The URI, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder redirectionURI(final URI uri) {
			redirectURI = uri;
			return this;
		}


		/**
		 * Sets the scope.
		 *
		 * @param scope The scope, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder scope(final Scope scope) {
			this.scope = scope;
			return this;
		}


		/**
		 * Sets the state.
		 *
		 * @param state The state, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder state(final State state) {
			this.state = state;
			return this;
		}


		/**
		 * Sets the response mode.
		 *
		 * @param rm The response mode, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder responseMode(final ResponseMode rm) {
			this.rm = rm;
			return this;
		}


		/**
		 * Sets the PKCE code challenge and method.
		 *
		 * @param codeChallenge The code challenge, {@code null} if not
		 *                      specified.
		 * @param method        The method, {@code null} if not
		 *                      specified.
		 *
		 * @return This builder.
		 */
		public Builder codeChallenge(final CodeChallenge codeChallenge, final CodeChallengeMethod method) {
			this.codeChallenge = codeChallenge;
			this.codeChallengeMethod = method;
			return this;
		}


		/**
		 * Sets the authorisation details.
		 *
		 * @param details The details, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder authorizationDetails(final List<AuthorizationDetail> details) {
			this.authorizationDetails = details;
			return this;
		}


		/**
		 * Sets the resource URIs.
		 *
		 * @param resources The resource URIs, {@code null} if not
		 *                  specified.
		 *
		 * @return This builder.
		 */
		public Builder resources(final List<URI> resources) {
			this.resources = resources;
			return this;
		}


		/**
		 * Sets the {@code include_granted_scopes} flag.
		 *
		 * @param include The flag.
		 *
		 * @return This builder.
		 */
		public Builder includeGrantedScopes(final boolean include) {
			this.includeGrantedScopes = include;
			return this;
		}


		/**
		 * Sets the request object.
		 *
		 * @param requestObject The request object, {@code null} if not
		 *                      specified.
		 *
		 * @return This builder.
		 */
		public Builder requestObject(final JWT requestObject) {
			this.requestObject = requestObject;
			return this;
		}


		/**
		 * Sets the request URI.
		 *
		 * @param requestURI The request URI, {@code null} if not
		 *                   specified.
		 *
		 * @return This builder.
		 */
		public Builder requestURI(final URI requestURI) {
			this.requestURI = requestURI;
			return this;
		}


		/**
		 * Sets the prompt.
		 *
		 * @param prompt The prompt, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder prompt(final Prompt prompt) {
			this.prompt = prompt;
			return this;
		}


		/**
		 * Sets the DPoP JWK thumbprint confirmation.
		 *
		 * @param dpopJKT The confirmation, {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder dPoPJWKThumbprintConfirmation(final JWKThumbprintConfirmation dpopJKT) {
			this.dpopJKT = dpopJKT;
			return this;
		}


		/**
		 * Sets a custom parameter.
		 *
		 * @param name   The parameter name.
		 * @param values The values, {@code null} or empty to remove.
		 *
		 * @return This builder.
		 */
		public Builder customParameter(final String name, final List<String> values) {
			if (values == null || values.isEmpty()) {
				customParams.remove(name);
			} else {
				customParams.put(name, new ArrayList<>(values));
			}
			return this;
		}


		/**
		 * Builds the authorisation request.
		 *
		 * @return The authorisation request.
		 */
		public AuthorizationRequest build() {
			return new AuthorizationRequest(this);
		}
	}
}
