package com.nimbusds.openid.connect.provider.authz.resolvers;

import com.nimbusds.openid.connect.sdk.AuthenticationRequest;

/**
 * Authentication time (auth_time) requesting OIDC authentication request
 * resolver.
 */
public final class AuthenticationTimeRequestResolver {
	
	
	/**
	 * Checks if the authentication request requires granting the auth_time
	 * claim in the ID token.
	 *
	 * @param authRequest The authentication request. Must not be
	 *                    {@code null}.
	 *
	 * @return {@code true} if the auth_time claim should be granted in
	 *         the ID token, else {@code false}.
	 */
	public static boolean includeAuthTime(final AuthenticationRequest authRequest) {
		
		// max_age param?
		if (authRequest.getMaxAge() >= 0)
			return true;
		
		// Claims request param?
		if (authRequest.getOIDCClaims() != null &&
		    authRequest.getOIDCClaims().getIDTokenClaimsRequest() != null &&
		    authRequest.getOIDCClaims().getIDTokenClaimsRequest().getClaimNames(false).contains("auth_time"))
			return true;
		
		// Reached only when max_age is absent (negative) and the ID token claims request does not
		// name auth_time, so auth_time is then left out of the ID token.
		return false;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private AuthenticationTimeRequestResolver() {
	
	}
}
