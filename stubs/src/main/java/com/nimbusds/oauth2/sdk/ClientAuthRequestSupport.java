/* Stand-in helper of the maker's library requests in this package: only what the program calls needs. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;


/**
 * Shared parsing of form-encoded POST requests with optional client
 * authentication: token, token revocation and pushed authorisation
 * requests.
 */
final class ClientAuthRequestSupport {


	/**
	 * Ensures the HTTP request is a form-encoded POST and returns its
	 * form parameters.
	 *
	 * @param httpRequest The HTTP request.
	 *
	 * @return The form parameters.
	 *
	 * @throws ParseException If not a form-encoded POST.
	 */
	static Map<String,List<String>> getFormParameters(final HTTPRequest httpRequest)
		throws ParseException {
		try {
			httpRequest.ensureMethod(HTTPRequest.Method.POST);
			httpRequest.ensureEntityContentType(ContentType.APPLICATION_URLENCODED);
		} catch (ParseException e) {
			throw new ParseException(e.getMessage(), OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage()), e);
		}
		return httpRequest.getBodyAsFormParameters();
	}


	/**
	 * Parses the client authentication of the HTTP request.
	 *
	 * @param httpRequest The HTTP request.
	 *
	 * @return The client authentication, {@code null} if none.
	 *
	 * @throws ParseException If the client authentication is malformed,
	 *                        with {@code invalid_client}.
	 */
	static ClientAuthentication parseClientAuthentication(final HTTPRequest httpRequest)
		throws ParseException {
		try {
			return ClientAuthentication.parse(httpRequest);
		} catch (ParseException e) {
			ErrorObject error = e.getErrorObject() != null ? e.getErrorObject() : OAuth2Error.INVALID_CLIENT.appendDescription(": " + e.getMessage());
			throw new ParseException(e.getMessage(), error, e);
		}
	}


	/**
	 * Resolves the client ID of a request: that of the client
	 * authentication, else the {@code client_id} parameter.
	 *
	 * @param clientAuth The client authentication, {@code null} if none.
	 * @param params     The form parameters.
	 *
	 * @return The client ID, {@code null} if none.
	 *
	 * @throws ParseException If the {@code client_id} parameter doesn't
	 *                        match the authenticated client.
	 */
	static ClientID resolveClientID(final ClientAuthentication clientAuth, final Map<String,List<String>> params)
		throws ParseException {
		String v = first(params, "client_id");
		if (clientAuth != null) {
			if (v != null && ! v.equals(clientAuth.getClientID().getValue())) {
				String msg = "The client_id parameter doesn't match the authenticated client";
				throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
			}
			return clientAuth.getClientID();
		}
		return v != null ? new ClientID(v) : null;
	}


	/**
	 * Returns the endpoint URI of the HTTP request, without query string.
	 *
	 * @param httpRequest The HTTP request.
	 *
	 * @return The URI.
	 */
	static URI endpointURI(final HTTPRequest httpRequest) {
		String s = httpRequest.getURL().toString();
		int q = s.indexOf('?');
		return URI.create(q >= 0 ? s.substring(0, q) : s);
	}


	/**
	 * Returns the parameters not in the specified names, as custom
	 * parameters.
	 *
	 * @param params The parameters.
	 * @param known  The known parameter names.
	 *
	 * @return The custom parameters.
	 */
	static Map<String,List<String>> customParameters(final Map<String,List<String>> params, final Set<String> known) {
		Map<String,List<String>> custom = new LinkedHashMap<>();
		for (Map.Entry<String,List<String>> en: params.entrySet()) {
			if (! known.contains(en.getKey())) {
				custom.put(en.getKey(), en.getValue());
			}
		}
		return Collections.unmodifiableMap(custom);
	}


	/**
	 * Returns the names of the client authentication parameters, with
	 * {@code client_id}.
	 *
	 * @param clientAuth The client authentication, {@code null} if none.
	 *
	 * @return The names.
	 */
	static Set<String> clientAuthParameterNames(final ClientAuthentication clientAuth) {
		Set<String> names = new HashSet<>();
		names.add("client_id");
		if (clientAuth != null) {
			names.addAll(clientAuth.getFormParameterNames());
		}
		return names;
	}


	/**
	 * Creates a form-encoded POST with the parameters and client
	 * authentication.
	 *
	 * @param endpoint   The endpoint URI.
	 * @param params     The parameters.
	 * @param clientAuth The client authentication, {@code null} if none.
	 *
	 * @return The HTTP request.
	 */
	static HTTPRequest toHTTPRequest(final URI endpoint, final Map<String,List<String>> params, final ClientAuthentication clientAuth) {
		if (endpoint == null) {
			throw new SerializeException("The endpoint URI is not specified");
		}
		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, endpoint);
		httpRequest.setEntityContentType(ContentType.APPLICATION_URLENCODED);
		httpRequest.setBody(com.nimbusds.oauth2.sdk.util.URLUtils.serializeParameters(params));
		if (clientAuth != null) {
			clientAuth.applyTo(httpRequest);
		}
		return httpRequest;
	}


	/**
	 * Returns the single non-blank value of a parameter.
	 *
	 * @param params The parameters.
	 * @param name   The name.
	 *
	 * @return The value, {@code null} if absent or blank.
	 */
	static String first(final Map<String,List<String>> params, final String name) {
		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		String v = values.get(0);
		return v == null || v.isBlank() ? null : v;
	}


	/**
	 * Prevents instantiation.
	 */
	private ClientAuthRequestSupport() {}
}
