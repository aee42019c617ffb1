package com.nimbusds.authzstore;


import com.nimbusds.authzstore.codecs.GenericCodeGenerator;
import com.nimbusds.authzstore.expended.ExpendedTokenRegistry;
import com.nimbusds.authzstore.impl.revocation.TokenRevocationCheck;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TenantContext;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Store of the OAuth 2.0 authorisations: the long-lived authorisations
 * per subject and client, and the authorisation codes, CIBA requests,
 * access and refresh tokens issued for authorisations, with their lookup,
 * expiration and revocation. Every operation is within a tenant.
 *
 * <p>The revocation of an authorisation, by one of its tokens, revokes all
 * tokens issued to its subject and client up to then, including
 * self-contained ones, and removes the long-lived authorisation.
 */
public interface AuthorizationStore {


	/**
	 * Returns the long-lived authorisation of the specified subject and
	 * client.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation record, {@code null} if none.
	 */
	@Nullable AuthorizationRecord get(final Subject subject, final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Returns the long-lived authorisation of the specified subject,
	 * actor (impersonating the subject) and client.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param actor     The actor. Must not be {@code null}.
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation record, {@code null} if none.
	 */
	@Nullable AuthorizationRecord get(final Subject subject, final Actor actor, final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation, if long-lived, without issuing
	 * any token. A not long-lived authorisation replaces and so removes a
	 * stored long-lived one of the same subject, actor and client.
	 *
	 * @param authz     The authorisation. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void put(final Authorization authz, final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation (as {@link #put(Authorization,
	 * TenantContext)}) and issues an authorisation code for it, valid
	 * for the configured code lifetime.
	 *
	 * @param authz     The authorisation, with the redirection URI, PKCE
	 *                  and {@code dpop_jkt} bindings of the request.
	 *                  Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation code.
	 */
	AuthorizationCode putAndGetCode(final Authorization authz, final TenantContext tenantCtx);


	/**
	 * Stores the authorisation of a CIBA request, to be picked up with
	 * the {@code auth_req_id}.
	 *
	 * @param authRequestID   The CIBA {@code auth_req_id}. Must not be
	 *                        {@code null}.
	 * @param authz           The authorisation. Must not be
	 *                        {@code null}.
	 * @param lifetimeSeconds The lifetime of the entry, in seconds.
	 * @param tenantCtx       The tenant context. Must not be
	 *                        {@code null}.
	 */
	void put(final AuthRequestID authRequestID, final Authorization authz, final long lifetimeSeconds, final TenantContext tenantCtx);


	/**
	 * Stores the specified authorisation (as {@link #put(Authorization,
	 * TenantContext)}) and issues an access token and, if the
	 * authorisation says so, a refresh token for it. The authorisation
	 * is attached to the tokens as {@link TokensMetadata}.
	 *
	 * @param authz      The authorisation. Must not be {@code null}.
	 * @param binding    The token binding. Must not be {@code null}.
	 * @param encoderCtx The token encoder context. Must not be
	 *                   {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The tokens.
	 */
	default Tokens putAndGetTokens(final Authorization authz,
				       final TokenBinding binding,
				       final TokenEncoderSPIContext encoderCtx,
				       final TenantContext tenantCtx) {
		// A null issued token type makes this plain issuance rather than a token exchange.
		// Implementing the five-argument method is enough to serve both entry points.
		return putAndGetTokens(authz, binding, encoderCtx, null, tenantCtx);
	}


	/**
	 * Stores the specified authorisation and issues tokens for it, as
	 * {@link #putAndGetTokens(Authorization, TokenBinding,
	 * TokenEncoderSPIContext, TenantContext)} does, with the issued token
	 * type (RFC 8693) of a token exchange named by the access token.
	 *
	 * @param authz           The authorisation. Must not be
	 *                        {@code null}.
	 * @param binding         The token binding. Must not be
	 *                        {@code null}.
	 * @param encoderCtx      The token encoder context. Must not be
	 *                        {@code null}.
	 * @param issuedTokenType The issued token type, {@code null} if
	 *                        none.
	 * @param tenantCtx       The tenant context. Must not be
	 *                        {@code null}.
	 *
	 * @return The tokens.
	 */
	Tokens putAndGetTokens(final Authorization authz,
			       final TokenBinding binding,
			       final TokenEncoderSPIContext encoderCtx,
			       final @Nullable TokenTypeURI issuedTokenType,
			       final TenantContext tenantCtx);


	/**
	 * Exchanges an authorisation code for tokens. The code is used up.
	 * Fails if the code is invalid or expired, was issued to another
	 * client, the redirection URI doesn't match, the PKCE verification
	 * fails or the DPoP key doesn't match the {@code dpop_jkt} of the
	 * authorisation request.
	 *
	 * @param clientID       The authenticated / identified client. Must
	 *                       not be {@code null}.
	 * @param grant          The authorisation code grant. Must not be
	 *                       {@code null}.
	 * @param binding        The token binding. Must not be
	 *                       {@code null}.
	 * @param sidKeyResolver Called with the authorisation of the code
	 *                       before the tokens are issued; returns the key
	 *                       of the subject session to tie the tokens to,
	 *                       {@code null} if none. Must not be
	 *                       {@code null}.
	 * @param encoderCtx     The token encoder context. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The tokens, {@code null} if the exchange failed.
	 */
	@Nullable Tokens exchange(final ClientID clientID,
				  final AuthorizationCodeGrant grant,
				  final TokenBinding binding,
				  final Function<AuthorizationRecord,Base64URL> sidKeyResolver,
				  final TokenEncoderSPIContext encoderCtx,
				  final TenantContext tenantCtx);


	/**
	 * Exchanges a CIBA {@code auth_req_id} for tokens. The entry is used
	 * up. On failure the error is {@code invalid_grant}, or
	 * {@code authorization_pending} while the request is waiting for the
	 * user and {@code expired_token} after it expired (CIBA section
	 * 11).
	 *
	 * @param clientID     The authenticated client. Must not be
	 *                     {@code null}.
	 * @param grant        The CIBA grant. Must not be {@code null}.
	 * @param errorCapture Receives the error on failure. Must not be
	 *                     {@code null}.
	 * @param binding      The token binding. Must not be {@code null}.
	 * @param encoderCtx   The token encoder context. Must not be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The tokens, {@code null} if the exchange failed.
	 */
	@Nullable Tokens exchange(final ClientID clientID,
				  final CIBAGrant grant,
				  final AtomicReference<ErrorObject> errorCapture,
				  final TokenBinding binding,
				  final TokenEncoderSPIContext encoderCtx,
				  final TenantContext tenantCtx);


	/**
	 * Exchanges a refresh token for a new access token and, with
	 * rotation, a new refresh token, which replaces the presented one.
	 * Fails if the refresh token is invalid, expired or revoked, was
	 * issued to another client, is bound to a certificate or DPoP key
	 * that the request doesn't present, or the requested scope exceeds
	 * the authorised one.
	 *
	 * @param clientID       The authenticated / identified client. Must
	 *                       not be {@code null}.
	 * @param refreshToken   The refresh token. Must not be
	 *                       {@code null}.
	 * @param requestedScope The requested scope, {@code null} for the
	 *                       authorised one.
	 * @param binding        The token binding. Must not be
	 *                       {@code null}.
	 * @param encoderCtx     The token encoder context. Must not be
	 *                       {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 *
	 * @return The tokens, without a refresh token if not rotated,
	 *         {@code null} if the exchange failed.
	 */
	@Nullable Tokens refresh(final ClientID clientID,
				 final RefreshToken refreshToken,
				 final @Nullable Scope requestedScope,
				 final TokenBinding binding,
				 final TokenEncoderSPIContext encoderCtx,
				 final TenantContext tenantCtx);


	/**
	 * Revokes (uses up) the specified authorisation code.
	 *
	 * @param code      The authorisation code. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation of the revoked code, {@code null} if the
	 *         code was not found.
	 */
	@Nullable AuthorizationRecord revokeAuthorizationCode(final AuthorizationCode code, final TenantContext tenantCtx);


	/**
	 * Revokes the authorisation of the specified access token.
	 *
	 * @param clientID  The client that requests the revocation,
	 *                  {@code null} if not known.
	 * @param token     The access token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The revoked authorisation, {@code null} if the token was
	 *         invalid or issued to another client.
	 */
	@Nullable OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final AccessToken token, final TenantContext tenantCtx);


	/**
	 * Revokes the authorisation of the specified refresh token.
	 *
	 * @param clientID  The client that requests the revocation,
	 *                  {@code null} if not known.
	 * @param token     The refresh token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The revoked authorisation, {@code null} if the token was
	 *         invalid or issued to another client.
	 */
	@Nullable OptionalAuthorizationRecord revoke(final @Nullable ClientID clientID, final RefreshToken token, final TenantContext tenantCtx);


	/**
	 * Revokes the specified refresh token only, keeping the
	 * authorisation and its other tokens.
	 *
	 * @param token     The refresh token. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The authorisation of the refresh token, {@code null} if
	 *         the token was not found.
	 */
	@Nullable AuthorizationRecord revokeRefreshTokenOnly(final RefreshToken token, final TenantContext tenantCtx);


	/**
	 * Checks if a token of the specified subject and client, issued at
	 * the specified time, was revoked since.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param actor     The actor, {@code null} if none.
	 * @param clientID  The client ID. Must not be {@code null}.
	 * @param iat       The token issue time. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The check result.
	 */
	TokenRevocationCheck checkForRevocation(final Subject subject,
						final @Nullable Actor actor,
						final ClientID clientID,
						final Instant iat,
						final TenantContext tenantCtx);


	/**
	 * Inspects the specified access token, identifier-based or
	 * self-contained.
	 *
	 * @param token     The access token. Must not be {@code null}.
	 * @param expend    {@code true} to use up the token on success (a
	 *                  single-use token).
	 * @param audience  The audience that the token must have,
	 *                  {@code null} if not checked.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The token authorisation (an {@link InspectedAccessToken}),
	 *         {@code null} if the token is invalid, expired, revoked,
	 *         expended or lacks the audience.
	 */
	@Nullable AccessTokenAuthorization inspect(final AccessToken token,
						   final boolean expend,
						   final @Nullable Audience audience,
						   final TenantContext tenantCtx);


	/**
	 * Returns the generic code generator, for CIBA {@code auth_req_id}s.
	 *
	 * @return The generic code generator.
	 */
	GenericCodeGenerator getGenericCodeGenerator();


	/**
	 * Returns the expended token registry.
	 *
	 * @return The expended token registry.
	 */
	ExpendedTokenRegistry getExpendedTokenRegistry();
}
