/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import net.jcip.annotations.Immutable;


/**
 * Client secret passed in the HTTP Basic {@code Authorization} header,
 * {@code client_secret_basic} (RFC 6749, section 2.3.1; the client ID and
 * secret are form-URL-encoded before the Base64 encoding).
 */
@Immutable
public final class ClientSecretBasic extends PlainClientSecret {


	/**
	 * Creates a new {@code client_secret_basic} authentication.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param secret   The client secret. Must not be {@code null}.
	 */
	public ClientSecretBasic(final ClientID clientID, final Secret secret) {

		super(ClientAuthenticationMethod.CLIENT_SECRET_BASIC, clientID, secret);
	}


	@Override
	public Set<String> getFormParameterNames() {

		return Collections.emptySet();
	}


	/**
	 * Returns the {@code Authorization} header value.
	 *
	 * @return The header value, {@code Basic <credentials>}.
	 */
	public String toAuthorizationHeader() {

		String credentials = URLEncoder.encode(getClientID().getValue(), StandardCharsets.UTF_8) +
			":" +
			URLEncoder.encode(getClientSecret().getValue(), StandardCharsets.UTF_8);

		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}


	@Override
	public void applyTo(final HTTPRequest httpRequest) {

		httpRequest.setHeader("Authorization", toAuthorizationHeader());
	}


	/**
	 * Parses a {@code client_secret_basic} authentication from an
	 * {@code Authorization} header value.
	 *
	 * @param header The header value. Must not be {@code null}.
	 *
	 * @return The authentication.
	 *
	 * @throws ParseException If the value is malformed.
	 */
	public static ClientSecretBasic parse(final String header)
		throws ParseException {

		String[] parts = header.trim().split("\\s+");

		if (parts.length != 2 || ! parts[0].equalsIgnoreCase("Basic")) {
			throw new ParseException("Malformed client secret basic authentication (see RFC 6749, section 2.3.1): Unexpected header value");
		}

		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Malformed client secret basic authentication (see RFC 6749, section 2.3.1): Invalid Base64 encoding", e);
		}

		int colon = credentials.indexOf(':');

		if (colon < 0) {
			throw new ParseException("Malformed client secret basic authentication (see RFC 6749, section 2.3.1): Missing credentials delimiter (:)");
		}

		String id;
		String secret;
		try {
			id = URLDecoder.decode(credentials.substring(0, colon), StandardCharsets.UTF_8);
			secret = URLDecoder.decode(credentials.substring(colon + 1), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Malformed client secret basic authentication (see RFC 6749, section 2.3.1): Invalid URL encoding", e);
		}

		if (id.isBlank()) {
			throw new ParseException("Malformed client secret basic authentication (see RFC 6749, section 2.3.1): Empty client ID");
		}
		if (secret.isEmpty()) {
			throw new ParseException("Malformed client secret basic authentication (see RFC 6749, section 2.3.1): Empty client secret");
		}

		return new ClientSecretBasic(new ClientID(id), new Secret(secret));
	}
}
