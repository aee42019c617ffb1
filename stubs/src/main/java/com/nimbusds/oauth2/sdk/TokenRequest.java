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

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;


/**
 * Token request (RFC 6749, section 4.1.3 and others): the grant, the
 * client authentication or {@code client_id}, the optional scope,
 * resources (RFC 8707), device secret (OpenID Connect Native SSO) and
 * custom parameters.
 */
@Immutable
public class TokenRequest extends AbstractRequest {


	/**
	 * The names of the parameters of this class other than the grant and
	 * client authentication ones.
	 */
	private static final Set<String> PARAMETER_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"grant_type", "scope", "resource", "device_secret")));


	/**
	 * The client authentication, {@code null} if none.
	 */
	private final ClientAuthentication clientAuth;


	/**
	 * The client ID, {@code null} if not known.
	 */
	private final ClientID clientID;


	/**
	 * The grant.
	 */
	private final AuthorizationGrant grant;


	/**
	 * The scope, {@code null} if not specified.
	 */
	private final Scope scope;


	/**
	 * The resources, {@code null} if not specified.
	 */
	private final List<URI> resources;


	/**
	 * The device secret, {@code null} if not specified.
	 */
	private final DeviceSecret deviceSecret;


	/**
	 * The custom parameters, empty if none.
	 */
	private final Map<String,List<String>> customParams;


	/**
	 * Creates a new token request.
	 *
	 * @param endpoint     The token endpoint URI, {@code null} if not
	 *                     specified.
	 * @param clientAuth   The client authentication, {@code null} if
	 *                     none.
	 * @param clientID     The client ID of an unauthenticated client,
	 *                     {@code null} if not specified.
	 * @param grant        The grant. Must not be {@code null}.
	 * @param scope        The scope, {@code null} if not specified.
	 * @param resources    The resources, {@code null} if not specified.
	 * @param deviceSecret The device secret, {@code null} if not
	 *                     specified.
	 * @param customParams The custom parameters, {@code null} if none.
	 */
	public TokenRequest(final URI endpoint,
			    final ClientAuthentication clientAuth,
			    final ClientID clientID,
			    final AuthorizationGrant grant,
			    final Scope scope,
			    final List<URI> resources,
			    final DeviceSecret deviceSecret,
			    final Map<String,List<String>> customParams) {
		super(endpoint);
		// Only a null grant is rejected in this stub. The library's constructors also reject a
		// grant type that requires client authentication when none is given, and one that requires
		// a client ID when neither is given.
		if (grant == null) {
			throw new IllegalArgumentException("The grant must not be null");
		}
		this.clientAuth = clientAuth;
		this.clientID = clientAuth != null ? clientAuth.getClientID() : clientID;
		this.grant = grant;
		this.scope = scope;
		this.resources = resources;
		this.deviceSecret = deviceSecret;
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
	 * Returns the client ID, of the client authentication or the
	 * {@code client_id} parameter.
	 *
	 * @return The client ID, {@code null} if not known.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the grant.
	 *
	 * @return The grant.
	 */
	public AuthorizationGrant getAuthorizationGrant() {
		return grant;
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
	 * Returns the resources (RFC 8707).
	 *
	 * @return The resources, {@code null} if not specified.
	 */
	public List<URI> getResources() {
		return resources;
	}


	/**
	 * Returns the device secret (OpenID Connect Native SSO).
	 *
	 * @return The device secret, {@code null} if not specified.
	 */
	public DeviceSecret getDeviceSecret() {
		return deviceSecret;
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
	 * Returns the form parameters of the request, without the client
	 * authentication ones other than {@code client_id} of an
	 * unauthenticated client.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {
		Map<String,List<String>> params = new LinkedHashMap<>(customParams);
		params.putAll(grant.toParameters());
		if (clientAuth == null && clientID != null) {
			params.put("client_id", Collections.singletonList(clientID.getValue()));
		}
		if (scope != null) {
			params.put("scope", Collections.singletonList(scope.toString()));
		}
		if (resources != null) {
			List<String> list = new ArrayList<>();
			for (URI r: resources) {
				list.add(r.toString());
			}
			params.put("resource", list);
		}
		if (deviceSecret != null) {
			params.put("device_secret", Collections.singletonList(deviceSecret.getValue()));
		}
		return params;
	}


	/**
	 * Returns the form-encoded POST with the client authentication
	 * applied.
	 */
	@Override
	public HTTPRequest toHTTPRequest() {
		return ClientAuthRequestSupport.toHTTPRequest(getEndpointURI(), toParameters(), clientAuth);
	}


	/**
	 * Parses resource parameters (RFC 8707): absolute URIs without a
	 * fragment.
	 *
	 * @param params The parameters.
	 *
	 * @return The resources, {@code null} if not specified.
	 *
	 * @throws ParseException If a resource is illegal, with
	 *                        {@code invalid_target}.
	 */
	static List<URI> parseResources(final Map<String,List<String>> params)
		throws ParseException {
		List<String> values = params.get("resource");
		if (values == null || values.isEmpty()) {
			return null;
		}
		List<URI> resources = new ArrayList<>();
		for (String s: values) {
			URI r = null;
			try {
				r = s != null ? new URI(s) : null;
			} catch (URISyntaxException e) {
				// handled below
			}
			if (r == null || ! r.isAbsolute() || r.getRawFragment() != null) {
				String msg = "Illegal resource parameter: Must be an absolute URI without a fragment: " + s;
				throw new ParseException(msg, new ErrorObject("invalid_target", msg, 400));
			}
			resources.add(r);
		}
		return resources;
	}


	/**
	 * Parses a token request from a form-encoded HTTP POST.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The token request.
	 *
	 * @throws ParseException If parsing failed, with the error object.
	 */
	public static TokenRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		Map<String,List<String>> params = ClientAuthRequestSupport.getFormParameters(httpRequest);
		ClientAuthentication clientAuth = ClientAuthRequestSupport.parseClientAuthentication(httpRequest);
		ClientID clientID = ClientAuthRequestSupport.resolveClientID(clientAuth, params);

		AuthorizationGrant grant = AuthorizationGrant.parse(params);

		Scope scope = Scope.parse(ClientAuthRequestSupport.first(params, "scope"));
		List<URI> resources = parseResources(params);
		String v = ClientAuthRequestSupport.first(params, "device_secret");
		DeviceSecret deviceSecret = v != null ? new DeviceSecret(v) : null;

		Set<String> known = new HashSet<>(PARAMETER_NAMES);
		known.addAll(grant.toParameters().keySet());
		known.addAll(ClientAuthRequestSupport.clientAuthParameterNames(clientAuth));

		return new TokenRequest(ClientAuthRequestSupport.endpointURI(httpRequest), clientAuth, clientID, grant,
			scope, resources, deviceSecret, ClientAuthRequestSupport.customParameters(params, known));
	}
}
