/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.token.TypelessToken;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecretToken;


/**
 * Token revocation request (RFC 7009, section 2.1): the token, typed by
 * its {@code token_type_hint} ({@code access_token},
 * {@code refresh_token} or {@code device_secret}, else typeless), the
 * client authentication or {@code client_id}, and custom parameters.
 */
@Immutable
public class TokenRevocationRequest extends AbstractRequest {


	/**
	 * The names of the parameters of this class other than the client
	 * authentication ones.
	 */
	private static final Set<String> PARAMETER_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"token", "token_type_hint")));


	/**
	 * The client authentication, {@code null} if none.
	 */
	private final ClientAuthentication clientAuth;


	/**
	 * The client ID, {@code null} if not known.
	 */
	private final ClientID clientID;


	/**
	 * The token.
	 */
	private final Token token;


	/**
	 * The custom parameters, empty if none.
	 */
	private final Map<String,List<String>> customParams;


	/**
	 * Creates a new token revocation request.
	 *
	 * @param endpoint     The endpoint URI, {@code null} if not specified.
	 * @param clientAuth   The client authentication, {@code null} if none.
	 * @param clientID     The client ID of an unauthenticated client,
	 *                     {@code null} if not specified.
	 * @param token        The token. Must not be {@code null}.
	 * @param customParams The custom parameters, {@code null} if none.
	 */
	public TokenRevocationRequest(final URI endpoint,
				      final ClientAuthentication clientAuth,
				      final ClientID clientID,
				      final Token token,
				      final Map<String,List<String>> customParams) {
		super(endpoint);
		if (token == null) {
			throw new IllegalArgumentException("The token must not be null");
		}
		this.clientAuth = clientAuth;
		this.clientID = clientAuth != null ? clientAuth.getClientID() : clientID;
		this.token = token;
		this.customParams = customParams != null ? Collections.unmodifiableMap(new LinkedHashMap<>(customParams)) : Collections.emptyMap();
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
	 * Returns the client ID.
	 *
	 * @return The client ID, {@code null} if not known.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the token: an {@link AccessToken}, {@link RefreshToken},
	 * {@link DeviceSecretToken} or {@link TypelessToken}.
	 *
	 * @return The token.
	 */
	public Token getToken() {
		return token;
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
	 * Returns the form-encoded POST with the client authentication
	 * applied.
	 */
	@Override
	public HTTPRequest toHTTPRequest() {
		Map<String,List<String>> params = new LinkedHashMap<>(customParams);
		params.put("token", Collections.singletonList(token.getValue()));
		String hint = null;
		if (token instanceof AccessToken) {
			hint = "access_token";
		} else if (token instanceof RefreshToken) {
			hint = "refresh_token";
		} else if (token instanceof DeviceSecretToken) {
			hint = "device_secret";
		}
		if (hint != null) {
			params.put("token_type_hint", Collections.singletonList(hint));
		}
		if (clientAuth == null && clientID != null) {
			params.put("client_id", Collections.singletonList(clientID.getValue()));
		}
		return ClientAuthRequestSupport.toHTTPRequest(getEndpointURI(), params, clientAuth);
	}


	/**
	 * Parses a token revocation request from a form-encoded HTTP POST.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The token revocation request.
	 *
	 * @throws ParseException If parsing failed, with the error object.
	 */
	public static TokenRevocationRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		Map<String,List<String>> params = ClientAuthRequestSupport.getFormParameters(httpRequest);
		ClientAuthentication clientAuth = ClientAuthRequestSupport.parseClientAuthentication(httpRequest);
		ClientID clientID = ClientAuthRequestSupport.resolveClientID(clientAuth, params);

		String value = ClientAuthRequestSupport.first(params, "token");
		if (value == null) {
			String msg = "Missing required token parameter";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}

		String hint = ClientAuthRequestSupport.first(params, "token_type_hint");
		Token token;
		if ("access_token".equals(hint)) {
			token = new TypelessAccessToken(value);
		} else if ("refresh_token".equals(hint)) {
			token = new RefreshToken(value);
		} else if ("device_secret".equals(hint)) {
			token = new DeviceSecretToken(new DeviceSecret(value));
		} else {
			token = new TypelessToken(value);
		}

		Set<String> known = new HashSet<>(PARAMETER_NAMES);
		known.addAll(ClientAuthRequestSupport.clientAuthParameterNames(clientAuth));

		return new TokenRevocationRequest(ClientAuthRequestSupport.endpointURI(httpRequest), clientAuth, clientID,
			token, ClientAuthRequestSupport.customParameters(params, known));
	}
}
