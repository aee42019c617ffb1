package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base grant handler.
 */
abstract class AbstractGrantHandler<T extends AuthorizationGrant> {
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The ID Token factory.
	 */
	private final IDTokenFactory idTokenFactory;
	
	
	/**
	 * Creates a new abstract grant handler.
	 *
	 * @param authzStore     The authorisation store. Must not be
	 *                       {@code null}.
	 * @param idTokenFactory The ID Token factory. Must not be
	 *                       {@code null}.
	 */
	AbstractGrantHandler(final AuthorizationStore authzStore,
			     final IDTokenFactory idTokenFactory) {
		this.authzStore = Objects.requireNonNull(authzStore);
		this.idTokenFactory = Objects.requireNonNull(idTokenFactory);
	}
	
	
	/**
	 * Returns the authorisation store.
	 *
	 * @return The authorisation store.
	 */
	AuthorizationStore getAuthorizationStore() {
		return authzStore;
	}
	
	
	/**
	 * Returns the ID Token factory.
	 *
	 * @return The ID Token factory.
	 */
	IDTokenFactory getIDTokenFactory() {
		return idTokenFactory;
	}
	
	
	/**
	 * Returns the advanced claims source of the ID Token factory.
	 *
	 * @return The advanced claims source.
	 */
	AdvancedClaimsSource getAdvancedClaimsSource() {
		
		return idTokenFactory.getAdvancedClaimsSource();
	}
	
	
	/**
	 * Processes the specified authorisation grant and issues
	 * appropriate tokens.
	 *
	 * @param grant              The authorisation grant. Not
	 *                           {@code null}.
	 * @param tokenRequestParams The extracted token request
	 *                           parameters of interest to the
	 *                           protocol endpoint. Not {@code null}.
	 * @param clientDetails      The client details. Not {@code null}.
	 * @param requestCtx         The HTTP request and response. Not
	 *                           {@code null}.
	 *
	 * @return The token response.
	 */
	public abstract TokenResponse process(final T grant,
					      final ExtractedTokenRequestParameters tokenRequestParams,
					      final ClientDetails clientDetails,
					      final RequestContext requestCtx);
	
	
	/**
	 * Returns the specified token pair as an access token response.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Not
	 *                       {@code null}.
	 *
	 * @return The access token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair) {
		
		// The cast picks the String overload; a bare null would be ambiguous between the JWT and
		// String variants.
		return toTokenResponse(oauthTokenPair, (String) null, null);
	}
	
	
	/**
	 * Returns the specified OAuth token pair and ID Token as an
	 * OpenID Connect access token response.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Not
	 *                       {@code null}.
	 * @param idToken        The ID Token, {@code null} if not
	 *                       available.
	 *
	 * @return The OpenID Connect access token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable JWT idToken) {
		
		// Serialises here so that every path funnels into the single String-based builder below.
		return toTokenResponse(oauthTokenPair, idToken != null ? idToken.serialize() : null, null);
	}
	
	
	/**
	 * Returns the specified OAuth token pair and ID Token as an
	 * OpenID Connect access token response.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Not
	 *                       {@code null}.
	 * @param idToken        The ID Token, {@code null} if not
	 *                       available.
	 * @param deviceSecret   The device secret for native apps,
	 *                       {@code null} if not available.
	 *
	 * @return The OpenID Connect access token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable JWT idToken,
						   final @Nullable DeviceSecret deviceSecret) {
		
		return toTokenResponse(oauthTokenPair, idToken != null ? idToken.serialize() : null, deviceSecret);
	}
	
	
	/**
	 * Returns the specified OAuth token pair and ID Token as an
	 * OpenID Connect access token response.
	 *
	 * @param oauthTokenPair The OAuth 2.0 token pair. Not
	 *                       {@code null}.
	 * @param idTokenString  The serialised ID Token, {@code null} if
	 *                       not available.
	 * @param deviceSecret   The device secret for native apps,
	 *                       {@code null} if not available.
	 *
	 * @return The OpenID Connect access token response.
	 */
	static AccessTokenResponse toTokenResponse(final Tokens oauthTokenPair,
						   final @Nullable String idTokenString,
						   final @Nullable DeviceSecret deviceSecret) {
		
		// The store's metadata is internal, it must not go into the token response
		TokensMetadata.clear(oauthTokenPair);
		
		// The ID token path is checked first: with an ID token the response is OIDC whether or not
		// a device secret is present.
		if (idTokenString != null) {
			OIDCTokens oidcTokens = new OIDCTokens(idTokenString, oauthTokenPair.getAccessToken(), oauthTokenPair.getRefreshToken(), deviceSecret);
			// Copies the extra metadata of the OAuth pair, which a new OIDCTokens would otherwise
			// lack.
			oidcTokens.getMetadata().putAll(oauthTokenPair.getMetadata());
			return new OIDCTokenResponse(oidcTokens);
		}
		
		// With no ID token but a device secret, an OIDC response is still needed, because the
		// plain OAuth response has no place for the secret.
		if (deviceSecret != null) {
			OIDCTokens oidcTokens = new OIDCTokens(oauthTokenPair.getAccessToken(), oauthTokenPair.getRefreshToken(), deviceSecret);
			oidcTokens.getMetadata().putAll(oauthTokenPair.getMetadata());
			return new OIDCTokenResponse(oidcTokens);
		}
		
		// Both optional values are null here, so a plain OAuth response is returned.
		return new AccessTokenResponse(oauthTokenPair);
	}
	
	
	/**
	 * Returns the specified general exception as an error token
	 * response.
	 *
	 * @param e The general exception. Not {@code null}.
	 *
	 * @return The error token response.
	 */
	static TokenErrorResponse toTokenResponse(final GeneralException e) {
		
		ErrorObject errorObject = e.getErrorObject();
		
		// Only exceptions that carry an error object become a client-visible error response; any
		// other exception surfaces as a provider exception with the original as cause.
		if (errorObject != null) {
			return new TokenErrorResponse(errorObject);
		}
		
		throw new ProviderException(e.getMessage(), e);
	}
}
