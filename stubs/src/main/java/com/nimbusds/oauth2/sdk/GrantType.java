/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authorisation grant type (RFC 6749, RFC 7522, RFC 7523, RFC 8628,
 * RFC 8693, OpenID Connect CIBA).
 */
@Immutable
public final class GrantType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Authorisation code (RFC 6749).
	 */
	public static final GrantType AUTHORIZATION_CODE = new GrantType("authorization_code", true);


	/**
	 * Implicit (RFC 6749), not used at the token endpoint.
	 */
	public static final GrantType IMPLICIT = new GrantType("implicit", true);


	/**
	 * Refresh token (RFC 6749).
	 */
	public static final GrantType REFRESH_TOKEN = new GrantType("refresh_token", false);


	/**
	 * Resource owner password credentials (RFC 6749).
	 */
	public static final GrantType PASSWORD = new GrantType("password", false);


	/**
	 * Client credentials (RFC 6749).
	 */
	public static final GrantType CLIENT_CREDENTIALS = new GrantType("client_credentials", true);


	/**
	 * JWT bearer assertion (RFC 7523).
	 */
	public static final GrantType JWT_BEARER = new GrantType("urn:ietf:params:oauth:grant-type:jwt-bearer", false);


	/**
	 * SAML 2.0 bearer assertion (RFC 7522).
	 */
	public static final GrantType SAML2_BEARER = new GrantType("urn:ietf:params:oauth:grant-type:saml2-bearer", false);


	/**
	 * Device code (RFC 8628).
	 */
	public static final GrantType DEVICE_CODE = new GrantType("urn:ietf:params:oauth:grant-type:device_code", true);


	/**
	 * Client-initiated back-channel authentication (OpenID Connect CIBA).
	 */
	public static final GrantType CIBA = new GrantType("urn:openid:params:grant-type:ciba", true);


	/**
	 * Token exchange (RFC 8693).
	 */
	public static final GrantType TOKEN_EXCHANGE = new GrantType("urn:ietf:params:oauth:grant-type:token-exchange", false);


	/**
	 * Whether the client ID is required.
	 */
	private final boolean requiresClientID;


	/**
	 * Creates a new grant type.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public GrantType(final String value) {
		this(value, false);
	}


	/**
	 * Creates a new grant type.
	 *
	 * @param value            The value.
	 * @param requiresClientID Whether the client ID is required.
	 */
	private GrantType(final String value, final boolean requiresClientID) {
		super(value);
		this.requiresClientID = requiresClientID;
	}


	/**
	 * Returns {@code true} if the grant type requires the client to be
	 * identified, by authentication or the {@code client_id} parameter.
	 *
	 * @return {@code true} if the client ID is required.
	 */
	public boolean requiresClientID() {
		return requiresClientID;
	}


	/**
	 * Parses a grant type; the standard ones are returned as the
	 * constants.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 *
	 * @return The grant type.
	 *
	 * @throws ParseException If the value is null or blank.
	 */
	public static GrantType parse(final String value)
		throws ParseException {

		if (value == null || value.isBlank()) {
			throw new ParseException("Null or empty grant type", OAuth2Error.INVALID_REQUEST.appendDescription(": Missing grant_type"));
		}
		for (GrantType gt: new GrantType[]{AUTHORIZATION_CODE, IMPLICIT, REFRESH_TOKEN, PASSWORD, CLIENT_CREDENTIALS, JWT_BEARER, SAML2_BEARER, DEVICE_CODE, CIBA, TOKEN_EXCHANGE}) {
			if (gt.getValue().equals(value)) {
				return gt;
			}
		}
		return new GrantType(value);
	}
}
