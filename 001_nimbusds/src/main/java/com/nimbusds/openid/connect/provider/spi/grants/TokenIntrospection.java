package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IDTokenClaims;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Introspection of the subject token of a token exchange grant, done by
 * the server on demand of the grant handler.
 */
public interface TokenIntrospection {


	/**
	 * Returns the authorisation of the subject token, if it is a valid
	 * access token issued by the server to the requesting client.
	 *
	 * @return The access token authorisation, {@code null} if the subject
	 *         token isn't such an access token.
	 */
	@Nullable AccessTokenAuthorization getAccessTokenAuthorization();


	/**
	 * Returns the claims of the subject token, if it is a valid ID token
	 * issued by the server to the requesting client.
	 *
	 * @return The ID token claims, {@code null} if the subject token
	 *         isn't such an ID token.
	 */
	@Nullable IDTokenClaims getIDTokenClaims();


	/**
	 * Returns the metadata of the client, if the subject token is a
	 * valid access token of the client.
	 *
	 * @return The client metadata, {@code null} if the subject token
	 *         isn't such an access token.
	 */
	@Nullable OIDCClientMetadata getOIDCClientMetadata();
}
