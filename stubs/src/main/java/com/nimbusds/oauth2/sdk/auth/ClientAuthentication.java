/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.URLUtils;


/**
 * Client authentication at an OAuth 2.0 endpoint: the HTTP Basic
 * {@code Authorization} header, form parameters with a secret or a JWT
 * assertion (RFC 6749, section 2.3, RFC 7521 / 7523), or a client X.509
 * certificate from mutual TLS (RFC 8705).
 */
public abstract class ClientAuthentication {


	/**
	 * The authentication method.
	 */
	private final ClientAuthenticationMethod method;


	/**
	 * The client ID.
	 */
	private final ClientID clientID;


	/**
	 * Creates a new client authentication.
	 *
	 * @param method   The authentication method. Must not be
	 *                 {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 */
	protected ClientAuthentication(final ClientAuthenticationMethod method, final ClientID clientID) {

		if (method == null) {
			throw new IllegalArgumentException("The client authentication method must not be null");
		}
		if (clientID == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		this.method = method;
		this.clientID = clientID;
	}


	/**
	 * Returns the client authentication method.
	 *
	 * @return The method.
	 */
	public ClientAuthenticationMethod getMethod() {

		return method;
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
	 * Returns the names of the form parameters that this authentication
	 * puts into a request body.
	 *
	 * @return The parameter names, empty if none.
	 */
	public abstract Set<String> getFormParameterNames();


	/**
	 * Applies this authentication to the specified HTTP request, as a
	 * header or as form parameters appended to the body.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 */
	public abstract void applyTo(final HTTPRequest httpRequest);


	/**
	 * Returns the form parameters of the body of the specified HTTP
	 * request.
	 *
	 * @param httpRequest The HTTP request.
	 *
	 * @return The parameters, empty if the request is not a POST with a
	 *         body.
	 *
	 * @throws ParseException If the body couldn't be parsed.
	 */
	static Map<String,List<String>> getFormParameters(final HTTPRequest httpRequest)
		throws ParseException {

		if (! HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
			return Collections.emptyMap();
		}
		String body = httpRequest.getBody();
		if (body == null || body.isBlank()) {
			return Collections.emptyMap();
		}
		return httpRequest.getBodyAsFormParameters();
	}


	/**
	 * Appends form parameters to the body of the specified HTTP request,
	 * replacing parameters of the same name.
	 *
	 * @param httpRequest The HTTP request.
	 * @param params      The parameters to append.
	 */
	static void appendFormParameters(final HTTPRequest httpRequest, final Map<String,List<String>> params) {

		Map<String,List<String>> all = new LinkedHashMap<>();
		String body = httpRequest.getBody();
		if (body != null && ! body.isBlank()) {
			all.putAll(URLUtils.parseParameters(body));
		}
		all.putAll(params);
		// Unlike the library's applyTo, which throws a SerializeException when the request is not
		// a POST or its Content-Type is missing or not form-urlencoded, this stub fills in a
		// missing Content-Type and never checks the method.
		if (httpRequest.getEntityContentType() == null) {
			httpRequest.setEntityContentType(ContentType.APPLICATION_URLENCODED);
		}
		httpRequest.setBody(URLUtils.serializeParameters(all));
	}


	/**
	 * Returns the single value of a parameter.
	 *
	 * @param params The parameters.
	 * @param name   The parameter name.
	 *
	 * @return The value, {@code null} if absent or blank.
	 *
	 * @throws ParseException If the parameter appears more than once.
	 */
	static String getSingleValue(final Map<String,List<String>> params, final String name)
		throws ParseException {

		List<String> values = params.get(name);
		if (values == null || values.isEmpty()) {
			return null;
		}
		if (values.size() > 1) {
			throw new ParseException("Multiple values for parameter " + name);
		}
		String value = values.get(0);
		return value == null || value.isBlank() ? null : value;
	}


	/**
	 * Parses a client authentication from the specified HTTP request:
	 * {@code client_secret_basic} from the {@code Authorization} header,
	 * {@code client_secret_jwt} / {@code private_key_jwt} from the
	 * {@code client_assertion} parameters, {@code client_secret_post}
	 * from the {@code client_id} and {@code client_secret} parameters,
	 * and {@code tls_client_auth} / {@code self_signed_tls_client_auth}
	 * from a {@code client_id} parameter with a client X.509 certificate.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The client authentication, {@code null} if none is found.
	 *
	 * @throws ParseException If the authentication is malformed.
	 */
	public static ClientAuthentication parse(final HTTPRequest httpRequest)
		throws ParseException {

		String authz = httpRequest.getHeaderValue("Authorization");

		if (authz != null && authz.regionMatches(true, 0, "Basic ", 0, 6)) {
			return ClientSecretBasic.parse(authz);
		}

		Map<String,List<String>> params = getFormParameters(httpRequest);

		if (params.containsKey("client_assertion") || params.containsKey("client_assertion_type")) {
			return JWTAuthentication.parse(params);
		}

		String clientIDString = getSingleValue(params, "client_id");

		if (params.containsKey("client_secret")) {
			return ClientSecretPost.parse(params);
		}

		X509Certificate cert = httpRequest.getClientX509Certificate();

		if (clientIDString != null && cert != null) {

			ClientID clientID = new ClientID(clientIDString);

			if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				return new SelfSignedTLSClientAuthentication(clientID, cert);
			} else {
				return new PKITLSClientAuthentication(clientID, cert);
			}
		}

		return null;
	}
}
