/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk;


import java.util.List;
import java.util.Map;

import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;


/**
 * The base class of authorisation grants presented at the token endpoint
 * (RFC 6749, section 1.3).
 */
public abstract class AuthorizationGrant {


	/**
	 * The grant type.
	 */
	private final GrantType type;


	/**
	 * Creates a new authorisation grant.
	 *
	 * @param type The grant type. Must not be {@code null}.
	 */
	protected AuthorizationGrant(final GrantType type) {
		if (type == null) {
			throw new IllegalArgumentException("The grant type must not be null");
		}
		this.type = type;
	}


	/**
	 * Returns the grant type.
	 *
	 * @return The grant type.
	 */
	public GrantType getType() {
		return type;
	}


	/**
	 * Returns the token request parameters of the grant, with
	 * {@code grant_type}.
	 *
	 * @return The parameters.
	 */
	public abstract Map<String,List<String>> toParameters();


	/**
	 * Returns the single non-blank value of a parameter.
	 *
	 * @param params The parameters.
	 * @param name   The parameter name.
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
	 * Returns the single non-blank value of a required parameter.
	 *
	 * @param params The parameters.
	 * @param name   The parameter name.
	 *
	 * @return The value.
	 *
	 * @throws ParseException If missing, with {@code invalid_request}.
	 */
	static String required(final Map<String,List<String>> params, final String name)
		throws ParseException {
		String v = first(params, name);
		if (v == null) {
			String msg = "Missing or empty " + name + " parameter";
			throw new ParseException(msg, OAuth2Error.INVALID_REQUEST.appendDescription(": " + msg));
		}
		return v;
	}


	/**
	 * Parses an authorisation grant from the token request parameters,
	 * by its {@code grant_type}.
	 *
	 * @param params The parameters. Must not be {@code null}.
	 *
	 * @return The grant.
	 *
	 * @throws ParseException If the grant type is missing or unsupported,
	 *                        or a grant parameter is invalid.
	 */
	public static AuthorizationGrant parse(final Map<String,List<String>> params)
		throws ParseException {

		GrantType grantType = GrantType.parse(required(params, "grant_type"));

		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
			return AuthorizationCodeGrant.parse(params);
		} else if (GrantType.REFRESH_TOKEN.equals(grantType)) {
			return RefreshTokenGrant.parse(params);
		} else if (GrantType.CLIENT_CREDENTIALS.equals(grantType)) {
			return ClientCredentialsGrant.parse(params);
		} else if (GrantType.PASSWORD.equals(grantType)) {
			return ResourceOwnerPasswordCredentialsGrant.parse(params);
		} else if (GrantType.JWT_BEARER.equals(grantType)) {
			return JWTBearerGrant.parse(params);
		} else if (GrantType.SAML2_BEARER.equals(grantType)) {
			return SAML2BearerGrant.parse(params);
		} else if (GrantType.TOKEN_EXCHANGE.equals(grantType)) {
			return TokenExchangeGrant.parse(params);
		} else if (GrantType.CIBA.equals(grantType)) {
			return CIBAGrant.parse(params);
		}
		// This stub has no device code grant, so that grant type ends up here as
		// unsupported_grant_type; the SDK parses it as a device code grant.
		String msg = "Unsupported grant_type: " + grantType;
		throw new ParseException(msg, OAuth2Error.UNSUPPORTED_GRANT_TYPE.appendDescription(": " + grantType));
	}
}
