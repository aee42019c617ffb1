package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

/**
 * Logging utilities.
 */
class LogUtils {
	
	
	/**
	 * Creates the token types log parameter for all types of tokens
	 * (access, refresh, id, device_secret).
	 *
	 * @param response The access token response. Must not be {@code null}.
	 *
	 * @return The token types log parameter, with values between square
	 *         brackets.
	 */
	static String createTokenTypesLogParameter(final AccessTokenResponse response) {
	
		// Builds the log value in a fixed order: access, refresh, id, device_secret. With no
		// access token the result starts with a comma, for example "[,refresh]"; with no tokens at
		// all it is "[]".
		StringBuilder sb = new StringBuilder("[");
		if (response.getTokens().getAccessToken() != null) {
			sb.append("access");
		}
		if (response.getTokens().getRefreshToken() != null) {
			sb.append(",refresh");
		}
		if (response.getTokens() instanceof OIDCTokens oidcTokens) {
			// The ID token is counted whether it is held parsed or only as a string.
			if (oidcTokens.getIDToken() != null || oidcTokens.getIDTokenString() != null) {
				sb.append(",id");
			}
			if (oidcTokens.getDeviceSecret() != null) {
				sb.append(",device_secret");
			}
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	
	/**
	 * Returns the well-known abbreviation for the grant type (for logging
	 * purpose only).
	 *
	 * @param grantType The grant type. Must not be {@code null}.
	 *
	 * @return The grant type name abbreviation if well-known, otherwise the
	 *         unmodified grant type name.
	 */
	static String abbreviate(final GrantType grantType) {
		
		// Only the five listed grant types are shortened. Any other type, including a custom one,
		// logs its full grant type value.
		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
			return "code";
		} else if (GrantType.JWT_BEARER.equals(grantType)) {
			return "jwt-bearer";
		} else if (GrantType.SAML2_BEARER.equals(grantType)) {
			return "saml2-bearer";
		} else if (GrantType.TOKEN_EXCHANGE.equals(grantType)) {
			return "token-exchange";
		} else if (GrantType.CIBA.equals(grantType)) {
			return "ciba";
		} else {
			return grantType.getValue();
		}
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private LogUtils() { }
}
