/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import com.nimbusds.oauth2.sdk.id.Identifier;
import net.jcip.annotations.Immutable;


/**
 * Client authentication method at an endpoint, as registered under
 * {@code token_endpoint_auth_method} (RFC 7591, section 2, RFC 8705,
 * OpenID Connect Core, section 9).
 */
@Immutable
public final class ClientAuthenticationMethod extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * HTTP basic authentication with a client secret (RFC 6749, section
	 * 2.3.1).
	 */
	public static final ClientAuthenticationMethod CLIENT_SECRET_BASIC = new ClientAuthenticationMethod("client_secret_basic");


	/**
	 * Client secret in the form-encoded request body (RFC 6749, section
	 * 2.3.1).
	 */
	public static final ClientAuthenticationMethod CLIENT_SECRET_POST = new ClientAuthenticationMethod("client_secret_post");


	/**
	 * JWT assertion MAC-ed with the client secret (RFC 7523).
	 */
	public static final ClientAuthenticationMethod CLIENT_SECRET_JWT = new ClientAuthenticationMethod("client_secret_jwt");


	/**
	 * JWT assertion signed with the client private key (RFC 7523).
	 */
	public static final ClientAuthenticationMethod PRIVATE_KEY_JWT = new ClientAuthenticationMethod("private_key_jwt");


	/**
	 * PKI mutual TLS (RFC 8705, section 2.1).
	 */
	public static final ClientAuthenticationMethod TLS_CLIENT_AUTH = new ClientAuthenticationMethod("tls_client_auth");


	/**
	 * Self-signed certificate mutual TLS (RFC 8705, section 2.2).
	 */
	public static final ClientAuthenticationMethod SELF_SIGNED_TLS_CLIENT_AUTH = new ClientAuthenticationMethod("self_signed_tls_client_auth");


	/**
	 * Authentication through a signed request object (OpenID Connect
	 * Federation automatic registration).
	 */
	public static final ClientAuthenticationMethod REQUEST_OBJECT = new ClientAuthenticationMethod("request_object");


	/**
	 * No client authentication, public client.
	 */
	public static final ClientAuthenticationMethod NONE = new ClientAuthenticationMethod("none");


	/**
	 * Creates a new client authentication method.
	 *
	 * @param value The method name. Must not be {@code null} or blank.
	 */
	public ClientAuthenticationMethod(final String value) {

		super(value);
	}


	/**
	 * Parses a client authentication method, returning the matching
	 * constant for a standard name.
	 *
	 * @param value The method name, {@code null} if none.
	 *
	 * @return The method, {@code null} if the value is {@code null}.
	 */
	public static ClientAuthenticationMethod parse(final String value) {

		if (value == null) {
			return null;
		}

		for (ClientAuthenticationMethod m: new ClientAuthenticationMethod[]{
			CLIENT_SECRET_BASIC, CLIENT_SECRET_POST, CLIENT_SECRET_JWT, PRIVATE_KEY_JWT,
			TLS_CLIENT_AUTH, SELF_SIGNED_TLS_CLIENT_AUTH, REQUEST_OBJECT, NONE}) {

			if (m.getValue().equals(value)) {
				return m;
			}
		}

		return new ClientAuthenticationMethod(value);
	}
}
