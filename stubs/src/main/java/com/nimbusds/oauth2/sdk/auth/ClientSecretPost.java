/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import net.jcip.annotations.Immutable;


/**
 * Client secret passed as {@code client_id} and {@code client_secret}
 * form parameters in the request body, {@code client_secret_post} (RFC
 * 6749, section 2.3.1).
 */
@Immutable
public final class ClientSecretPost extends PlainClientSecret {


	/**
	 * The names of the form parameters.
	 */
	private static final Set<String> PARAM_NAMES = Set.of("client_id", "client_secret");


	/**
	 * Creates a new {@code client_secret_post} authentication.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param secret   The client secret. Must not be {@code null}.
	 */
	public ClientSecretPost(final ClientID clientID, final Secret secret) {

		super(ClientAuthenticationMethod.CLIENT_SECRET_POST, clientID, secret);
	}


	@Override
	public Set<String> getFormParameterNames() {

		return PARAM_NAMES;
	}


	/**
	 * Returns the form parameters of this authentication.
	 *
	 * @return The parameters.
	 */
	public Map<String,List<String>> toParameters() {

		Map<String,List<String>> params = new LinkedHashMap<>();
		params.put("client_id", List.of(getClientID().getValue()));
		params.put("client_secret", List.of(getClientSecret().getValue()));
		return params;
	}


	@Override
	public void applyTo(final HTTPRequest httpRequest) {

		appendFormParameters(httpRequest, toParameters());
	}


	/**
	 * Parses a {@code client_secret_post} authentication from form
	 * parameters.
	 *
	 * @param params The form parameters. Must not be {@code null}.
	 *
	 * @return The authentication.
	 *
	 * @throws ParseException If a parameter is missing or repeated.
	 */
	public static ClientSecretPost parse(final Map<String,List<String>> params)
		throws ParseException {

		String id = getSingleValue(params, "client_id");
		if (id == null) {
			throw new ParseException("Malformed client secret post authentication: Missing client_id parameter");
		}

		String secret = getSingleValue(params, "client_secret");
		if (secret == null) {
			throw new ParseException("Malformed client secret post authentication: Missing client_secret parameter");
		}

		return new ClientSecretPost(new ClientID(id), new Secret(secret));
	}
}
