package com.nimbusds.openid.connect.provider.authz;


import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The security objects of an authorisation response, as the response type
 * calls for: an authorisation code, an ID token and an access token.
 */
@Immutable
public final class OIDCSecurityObjects {
	
	
	/**
	 * The authorisation code, {@code null} if none.
	 */
	private final @Nullable AuthorizationCode code;
	
	
	/**
	 * The ID token, {@code null} if none.
	 */
	private final @Nullable JWT idToken;
	
	
	/**
	 * The access token, {@code null} if none.
	 */
	private final @Nullable AccessToken accessToken;
	
	
	/**
	 * Creates a new set of security objects.
	 *
	 * @param code        The authorisation code, {@code null} if none.
	 * @param idToken     The ID token, {@code null} if none.
	 * @param accessToken The access token, {@code null} if none.
	 */
	public OIDCSecurityObjects(final @Nullable AuthorizationCode code,
				   final @Nullable JWT idToken,
				   final @Nullable AccessToken accessToken) {
		// Any of the three may be null, including all of them. Which ones are set is left to the
		// caller and the response type.
		this.code = code;
		this.idToken = idToken;
		this.accessToken = accessToken;
	}
	
	
	/**
	 * Returns the authorisation code.
	 *
	 * @return The authorisation code, {@code null} if none.
	 */
	public @Nullable AuthorizationCode getAuthorizationCode() {
		return code;
	}
	
	
	/**
	 * Returns the ID token.
	 *
	 * @return The ID token, {@code null} if none.
	 */
	public @Nullable JWT getIDToken() {
		return idToken;
	}
	
	
	/**
	 * Returns the access token.
	 *
	 * @return The access token, {@code null} if none.
	 */
	public @Nullable AccessToken getAccessToken() {
		return accessToken;
	}
}
