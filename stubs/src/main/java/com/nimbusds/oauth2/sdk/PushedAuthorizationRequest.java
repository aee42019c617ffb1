/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;


/**
 * Pushed authorisation request (RFC 9126, section 2.1): the authorisation
 * request parameters POSTed with the client authentication.
 */
@Immutable
public class PushedAuthorizationRequest extends AbstractRequest {


	/**
	 * The client authentication, {@code null} if none (public client).
	 */
	private final ClientAuthentication clientAuth;


	/**
	 * The authorisation request.
	 */
	private final AuthorizationRequest authzRequest;


	/**
	 * Creates a new pushed authorisation request.
	 *
	 * @param endpoint     The PAR endpoint URI, {@code null} if not
	 *                     specified.
	 * @param clientAuth   The client authentication, {@code null} if
	 *                     none.
	 * @param authzRequest The authorisation request. Must not be
	 *                     {@code null}.
	 */
	public PushedAuthorizationRequest(final URI endpoint, final ClientAuthentication clientAuth, final AuthorizationRequest authzRequest) {
		super(endpoint);
		if (authzRequest == null) {
			throw new IllegalArgumentException("The authorization request must not be null");
		}
		this.clientAuth = clientAuth;
		this.authzRequest = authzRequest;
	}


	/**
	 * Returns the client authentication.
	 *
	 * @return The client authentication, {@code null} if none.
	 */
	public ClientAuthentication getClientAuthentication() {
		return clientAuth;
	}


	/**
	 * Returns the client authentication candidates: the parsed client
	 * authentication, if any.
	 *
	 * @return The candidates, empty list if none.
	 */
	public List<ClientAuthentication> getClientAuthenticationCandidates() {
		return clientAuth != null ? Collections.singletonList(clientAuth) : Collections.emptyList();
	}


	/**
	 * Returns the authorisation request.
	 *
	 * @return The authorisation request.
	 */
	public AuthorizationRequest getAuthorizationRequest() {
		return authzRequest;
	}


	/**
	 * Returns the form-encoded POST with the client authentication
	 * applied.
	 */
	@Override
	public HTTPRequest toHTTPRequest() {
		Map<String,List<String>> params = new LinkedHashMap<>(authzRequest.toParameters());
		if (clientAuth != null) {
			params.remove("client_id");
		}
		return ClientAuthRequestSupport.toHTTPRequest(getEndpointURI(), params, clientAuth);
	}


	/**
	 * Parses a pushed authorisation request from a form-encoded HTTP POST.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The pushed authorisation request.
	 *
	 * @throws ParseException If parsing failed, with the error object.
	 */
	public static PushedAuthorizationRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		Map<String,List<String>> params = new LinkedHashMap<>(ClientAuthRequestSupport.getFormParameters(httpRequest));
		ClientAuthentication clientAuth = ClientAuthRequestSupport.parseClientAuthentication(httpRequest);

		if (params.containsKey("request_uri")) {
			String msg = "The request_uri parameter is prohibited in pushed authorization requests";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}

		if (clientAuth != null) {
			params.keySet().removeAll(clientAuth.getFormParameterNames());
			ClientAuthRequestSupport.resolveClientID(clientAuth, params);
			params.put("client_id", Collections.singletonList(clientAuth.getClientID().getValue()));
		}

		AuthorizationRequest authzRequest;
		try {
			authzRequest = AuthorizationRequest.parse(ClientAuthRequestSupport.endpointURI(httpRequest), params);
		} catch (ParseException e) {
			// Returned to the client directly, not by redirection
			throw new ParseException(e.getMessage(), e.getErrorObject(), e);
		}
		return new PushedAuthorizationRequest(ClientAuthRequestSupport.endpointURI(httpRequest), clientAuth, authzRequest);
	}
}
