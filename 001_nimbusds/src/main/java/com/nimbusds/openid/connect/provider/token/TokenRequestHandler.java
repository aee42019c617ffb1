package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.JWTBearerGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.SAML2BearerGrant;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.ciba.CIBAGrant;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPTokenRequestVerifier;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPMeters;
import com.nimbusds.openid.connect.provider.dpop.DPoPUtils;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.client.TokenEndpointClientResolver;
import com.nimbusds.openid.connect.provider.token.grants.CIBAGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.CodeGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingJWTGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingPasswordGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingSAML2GrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token endpoint request handler. Parses the token request, verifies an
 * optional DPoP proof, authenticates or identifies the client, checks the
 * client may use the grant, and dispatches the grant to its handler:
 *
 * <ul>
 *     <li>{@code authorization_code} - {@link CodeGrantHandler}
 *     <li>{@code refresh_token} - the authorisation store
 *     <li>{@code urn:openid:params:grant-type:ciba} -
 *         {@link CIBAGrantHandler}, if CIBA is enabled
 *     <li>{@code urn:ietf:params:oauth:grant-type:token-exchange} -
 *         {@link DelegatingTokenExchangeGrantHandler}
 *     <li>{@code password}, {@code client_credentials},
 *         {@code urn:ietf:params:oauth:grant-type:jwt-bearer} and
 *         {@code urn:ietf:params:oauth:grant-type:saml2-bearer} - their
 *         delegating handlers, if a grant handler plug-in is available
 * </ul>
 *
 * <p>Other grant types get an {@code unsupported_grant_type} error.
 */
@ThreadSafe
public class TokenRequestHandler extends AbstractTokenHandler {
	
	
	/**
	 * The token endpoint client resolver.
	 */
	private final TokenEndpointClientResolver tokenClientResolver;
	
	
	/**
	 * The DPoP proof replay checker.
	 */
	private final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker;
	
	
	/**
	 * The authorisation code grant handler.
	 */
	private final CodeGrantHandler codeGrantHandler;
	
	
	/**
	 * The CIBA grant handler, {@code null} if CIBA is not enabled.
	 */
	private final @Nullable CIBAGrantHandler cibaGrantHandler;
	
	
	/**
	 * The token exchange grant handler.
	 */
	private final DelegatingTokenExchangeGrantHandler tokenExchangeGrantHandler;
	
	
	/**
	 * The password grant handler.
	 */
	private final DelegatingPasswordGrantHandler passwordGrantHandler;
	
	
	/**
	 * The client credentials grant handler.
	 */
	private final DelegatingClientCredentialsGrantHandler clientCredentialsGrantHandler;
	
	
	/**
	 * The JWT bearer grant handler.
	 */
	private final DelegatingJWTGrantHandler jwtGrantHandler;
	
	
	/**
	 * The SAML 2.0 bearer grant handler.
	 */
	private final DelegatingSAML2GrantHandler saml2GrantHandler;
	
	
	/**
	 * The token endpoint meters.
	 */
	private final TokenEndpointMeters meters = new TokenEndpointMeters();
	
	
	/**
	 * The DPoP meters.
	 */
	private final DPoPMeters dPoPMeters = new DPoPMeters(MonitorRegistries.getMetricRegistry());
	
	
	/**
	 * Creates a new token request handler.
	 *
	 * @param tenantResolver            The tenant resolver. Must not be
	 *                                  {@code null}.
	 * @param clientAuthenticator       The client authenticator. Must
	 *                                  not be {@code null}.
	 * @param tlsConfig                 The TLS configuration. Must not
	 *                                  be {@code null}.
	 * @param clientReg                 The client registry. Must not be
	 *                                  {@code null}.
	 * @param claimsSource              The advanced claims source. Must
	 *                                  not be {@code null}.
	 * @param authzStore                The authorisation store. Must not
	 *                                  be {@code null}.
	 * @param dPoPSingleUseChecker      The DPoP proof replay checker.
	 *                                  Must not be {@code null}.
	 * @param codeGrantHandler          The authorisation code grant
	 *                                  handler. Must not be {@code null}.
	 * @param cibaGrantHandler          The CIBA grant handler,
	 *                                  {@code null} if CIBA is not
	 *                                  enabled.
	 * @param tokenExchangeGrantHandler The token exchange grant handler.
	 *                                  Must not be {@code null}.
	 * @param passwordGrantHandler      The password grant handler. Must
	 *                                  not be {@code null}.
	 * @param clientCredentialsGrantHandler The client credentials grant
	 *                                  handler. Must not be {@code null}.
	 * @param jwtGrantHandler           The JWT bearer grant handler.
	 *                                  Must not be {@code null}.
	 * @param saml2GrantHandler         The SAML 2.0 bearer grant
	 *                                  handler. Must not be {@code null}.
	 */
	public TokenRequestHandler(final TenantResolver tenantResolver,
				   final ClientAuthenticator clientAuthenticator,
				   final TLSConfiguration tlsConfig,
				   final ExtendedReadOnlyClientRegistry clientReg,
				   final AdvancedClaimsSource claimsSource,
				   final AuthorizationStore authzStore,
				   final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker,
				   final CodeGrantHandler codeGrantHandler,
				   final @Nullable CIBAGrantHandler cibaGrantHandler,
				   final DelegatingTokenExchangeGrantHandler tokenExchangeGrantHandler,
				   final DelegatingPasswordGrantHandler passwordGrantHandler,
				   final DelegatingClientCredentialsGrantHandler clientCredentialsGrantHandler,
				   final DelegatingJWTGrantHandler jwtGrantHandler,
				   final DelegatingSAML2GrantHandler saml2GrantHandler) {
		
		super(tenantResolver, clientAuthenticator, true, true, tlsConfig, clientReg, claimsSource, authzStore);
		// Uses the same registry and authenticator that were passed to the superclass.
		tokenClientResolver = new TokenEndpointClientResolver(clientReg, clientAuthenticator);
		this.dPoPSingleUseChecker = Objects.requireNonNull(dPoPSingleUseChecker);
		this.codeGrantHandler = Objects.requireNonNull(codeGrantHandler);
		this.cibaGrantHandler = cibaGrantHandler;
		this.tokenExchangeGrantHandler = Objects.requireNonNull(tokenExchangeGrantHandler);
		this.passwordGrantHandler = Objects.requireNonNull(passwordGrantHandler);
		this.clientCredentialsGrantHandler = Objects.requireNonNull(clientCredentialsGrantHandler);
		this.jwtGrantHandler = Objects.requireNonNull(jwtGrantHandler);
		this.saml2GrantHandler = Objects.requireNonNull(saml2GrantHandler);
	}
	
	
	/**
	 * Returns the token endpoint meters.
	 *
	 * @return The meters.
	 */
	public TokenEndpointMeters getMeters() {
		return meters;
	}
	
	
	@Override
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		final RequestContext requestCtx;
		
		try {
			// The tenant is resolved before parsing, so parse errors can be logged with the
			// tenant. An unavailable tenant supplies its own HTTP response, counted as an invalid
			// request.
			requestCtx = getRequestContextResolver().resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.TOKEN.error("[OP6207] Invalid token request: {}", e.getMessage());
			meters.invalidRequests.mark();
			return e.toHTTPResponse();
		}
		
		final TokenRequest tokenRequest;
		
		try {
			tokenRequest = TokenRequest.parse(httpRequest);
		} catch (ParseException e) {
			meters.invalidRequests.mark();
			ProviderLoggers.TOKEN.info("[OP6208]{} Invalid token request: {}", LogUtils.log(requestCtx), e.getMessage());
			// The parser's own error object is used when it has one. Otherwise this is
			// invalid_request with the parse message appended.
			ErrorObject errorObject = e.getErrorObject() != null ? e.getErrorObject() : OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage());
			return new TokenErrorResponse(errorObject).toHTTPResponse();
		}
		
		final GrantType grantType = tokenRequest.getAuthorizationGrant().getType();
		
		// Timing starts after parsing, so the grant handler timer covers only processing. nanoTime
		// is used because only differences are needed.
		final long startTime = System.nanoTime();
		
		TokenResponse tokenResponse;
		
		try {
			tokenResponse = process(tokenRequest, requestCtx);
		} catch (Exception e) {
			ProviderLoggers.TOKEN.error("[OP6209]{} Token request error: grant_type={}: {}", LogUtils.log(requestCtx), grantType, e.getMessage(), e);
			tokenResponse = new TokenErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		// Metered after the exception mapping, so server errors are counted too.
		meters.meter(tokenRequest, tokenResponse);
		
		TokenEndpointMeters.MetersByGrant grantMeters = metersForGrant(grantType);
		// Grant types outside metersForGrant get no timer update. They are still counted by the
		// general meter.
		if (grantMeters != null) {
			grantMeters.handlerTimer.update(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
		}
		
		// Only successful token responses are logged here. Errors were logged where they arose.
		if (tokenResponse instanceof AccessTokenResponse) {
			ProviderLoggers.TOKEN.info("[OP6210]{} Issued {} tokens for grant_type={}",
				LogUtils.log(requestCtx),
				com.nimbusds.openid.connect.provider.token.LogUtils.createTokenTypesLogParameter((AccessTokenResponse) tokenResponse),
				com.nimbusds.openid.connect.provider.token.LogUtils.abbreviate(grantType));
		}
		
		return tokenResponse.toHTTPResponse();
	}
	
	
	/**
	 * Returns the meters for the specified grant type, {@code null} if
	 * none.
	 */
	private TokenEndpointMeters.@Nullable MetersByGrant metersForGrant(final GrantType grantType) {
		
		// CIBA's meter is returned even when CIBA is disabled. The timer still records the time to
		// reject.
		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
			return meters.code;
		} else if (GrantType.REFRESH_TOKEN.equals(grantType)) {
			return meters.refreshToken;
		} else if (GrantType.CIBA.equals(grantType)) {
			return meters.ciba;
		} else if (GrantType.TOKEN_EXCHANGE.equals(grantType)) {
			return meters.tokenExchange;
		} else if (GrantType.PASSWORD.equals(grantType)) {
			return meters.passwordGrant;
		} else if (GrantType.CLIENT_CREDENTIALS.equals(grantType)) {
			return meters.clientCredentials;
		} else if (GrantType.JWT_BEARER.equals(grantType)) {
			return meters.jwtBearer;
		} else if (GrantType.SAML2_BEARER.equals(grantType)) {
			return meters.saml2Bearer;
		}
		return null;
	}
	
	
	/**
	 * Returns {@code true} if a handler for the specified grant type is
	 * available.
	 */
	private boolean isSupported(final GrantType grantType) {
		
		// Must agree with the dispatch in process(TokenRequest, RequestContext). Optional handlers
		// count only when present or available. A type accepted here with no matching branch ends
		// as unsupported_grant_type.
		return GrantType.AUTHORIZATION_CODE.equals(grantType)
			|| GrantType.REFRESH_TOKEN.equals(grantType)
			|| GrantType.TOKEN_EXCHANGE.equals(grantType)
			|| (GrantType.CIBA.equals(grantType) && cibaGrantHandler != null)
			|| (GrantType.PASSWORD.equals(grantType) && passwordGrantHandler.isAvailable())
			|| (GrantType.CLIENT_CREDENTIALS.equals(grantType) && clientCredentialsGrantHandler.isAvailable())
			|| (GrantType.JWT_BEARER.equals(grantType) && jwtGrantHandler.isAvailable())
			|| (GrantType.SAML2_BEARER.equals(grantType) && saml2GrantHandler.isAvailable());
	}
	
	
	/**
	 * Processes the specified parsed token request.
	 *
	 * @param tokenRequest The token request. Must not be {@code null}.
	 * @param requestCtx   The request context. Must not be
	 *                     {@code null}.
	 *
	 * @return The token response.
	 */
	public TokenResponse process(final TokenRequest tokenRequest, final RequestContext requestCtx) {
		
		final AuthorizationGrant grant = tokenRequest.getAuthorizationGrant();
		final GrantType grantType = grant.getType();
		
		// Checked before client authentication, so an unsupported grant type is rejected without
		// touching the client registry.
		if (! isSupported(grantType)) {
			ProviderLoggers.TOKEN.info("[OP6211]{} Unsupported grant_type={}", LogUtils.log(requestCtx), grantType);
			return new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
		}
		
		// Client authentication / identification
		final ClientDetails clientDetails;
		try {
			clientDetails = tokenClientResolver.resolve(tokenRequest, requestCtx);
		} catch (SanitizedInvalidClientException e) {
			// The exception carries an error object ready for the client, returned as is.
			return new TokenErrorResponse(e.getErrorObject());
		}
		
		// The client type check comes before the registration check. A rejected type never reaches
		// the client metadata lookup.
		if (! TokenEndpointPolicy.isAcceptedClientType(clientDetails.getType(), grantType)) {
			ProviderLoggers.TOKEN.info("[OP6212]{} Unauthorized client: client type {} not accepted for grant_type={}", LogUtils.log(requestCtx), clientDetails.getType(), grantType);
			return new TokenErrorResponse(OAuth2Error.UNAUTHORIZED_CLIENT.appendDescription(": Client type not accepted for the grant type"));
		}
		
		// May be null. The policy check below decides whether that is acceptable, and the log
		// prints a null client_id.
		final OIDCClientInformation clientInfo = clientDetails.getInfo();
		
		if (! TokenEndpointPolicy.isAuthorizedClient(grantType, clientInfo)) {
			ProviderLoggers.TOKEN.info("[OP6213]{} Unauthorized client: grant_type={} not registered for client_id={}", LogUtils.log(requestCtx), grantType, clientInfo != null ? clientInfo.getID() : null);
			return new TokenErrorResponse(OAuth2Error.UNAUTHORIZED_CLIENT.appendDescription(": The grant type is not registered for the client"));
		}
		
		// Optional DPoP proof (RFC 9449)
		TokenErrorResponse dPoPError = verifyDPoP(clientInfo != null ? clientInfo.getID() : null, requestCtx);
		if (dPoPError != null) {
			return dPoPError;
		}
		
		// Parameters are extracted only after all checks pass.
		final ExtractedTokenRequestParameters params = ExtractedTokenRequestParameters.of(tokenRequest);
		
		if (grant instanceof AuthorizationCodeGrant) {
			return codeGrantHandler.process((AuthorizationCodeGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof RefreshTokenGrant) {
			return processRefresh((RefreshTokenGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof CIBAGrant && cibaGrantHandler != null) {
			return cibaGrantHandler.process((CIBAGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof TokenExchangeGrant) {
			return tokenExchangeGrantHandler.process((TokenExchangeGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof ResourceOwnerPasswordCredentialsGrant) {
			return passwordGrantHandler.process((ResourceOwnerPasswordCredentialsGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof ClientCredentialsGrant) {
			return clientCredentialsGrantHandler.process((ClientCredentialsGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof JWTBearerGrant) {
			return jwtGrantHandler.process((JWTBearerGrant) grant, params, clientDetails, requestCtx);
		} else if (grant instanceof SAML2BearerGrant) {
			return saml2GrantHandler.process((SAML2BearerGrant) grant, params, clientDetails, requestCtx);
		}
		
		// Reached only if a grant type passes isSupported but has no branch above.
		return new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
	}
	
	
	/**
	 * Verifies the DPoP proof of the request, if any, and on success
	 * sets the JWK thumbprint confirmation in the request context.
	 *
	 * @param clientID   The client ID, {@code null} if not identified.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return {@code null} if no DPoP proof or the proof is valid, else
	 *         the {@code invalid_dpop_proof} error response.
	 */
	private @Nullable TokenErrorResponse verifyDPoP(final @Nullable ClientID clientID, final RequestContext requestCtx) {
		
		final SignedJWT dPoP;
		try {
			// A malformed DPoP header fails with "Invalid JWT" before any other check.
			dPoP = requestCtx.getHTTPRequest().getPoPWithException();
		} catch (ParseException e) {
			return new TokenErrorResponse(OAuth2Error.INVALID_DPOP_PROOF.setDescription("Invalid JWT"));
		}
		
		if (dPoP == null) {
			// No proof means nothing to verify. The request goes on without a DPoP thumbprint, so
			// issued tokens aren't DPoP-bound.
			return null;
		}
		
		// The proof limits come from the configuration resolved for this request context.
		DPoPConfiguration dPoPConfig = DPoPConfiguration.from(requestCtx);
		
		// The proof must target this issuer's token endpoint and use one of DPOP_JWS_ALGS. The
		// replay checker is shared across all requests.
		DPoPTokenRequestVerifier verifier = new DPoPTokenRequestVerifier(
			ProviderSpec.DPOP_JWS_ALGS,
			new DefaultEndpointResolver().resolveTokenEndpointURI(requestCtx.getIssuer()),
			dPoPConfig.proofMaxClockSkew,
			dPoPConfig.proofMaxAge,
			dPoPSingleUseChecker);
		
		DPoPIssuer dPoPIssuer = DPoPUtils.createTenantAwareDPoPIssuer(
			clientID != null ? clientID : new ClientID("unidentified"),
			requestCtx.getTenantID());
		
		// Metered before verification, so the iat of rejected proofs is counted too.
		dPoPMeters.meterIAT(dPoP, dPoPConfig.proofMaxClockSkew, dPoPConfig.proofMaxAge, Instant.now());
		
		try {
			// No server nonce is required. The thumbprint is set in the context only on success,
			// and the refresh token binding later reads it.
			requestCtx.setJWKThumbprintConfirmationForVerifiedDPoP(verifier.verify(dPoPIssuer, dPoP, (Nonce) null));
		} catch (InvalidDPoPProofException e) {
			// Every rejection reason goes through meterRejectedReplay, which receives the
			// exception.
			dPoPMeters.meterRejectedReplay(e);
			ErrorObject errorObject = OAuth2Error.INVALID_DPOP_PROOF;
			// The verifier message becomes the description only if ErrorObject accepts its
			// characters. Otherwise the error goes out without it.
			if (ErrorObject.isLegal(e.getMessage())) {
				errorObject = errorObject.setDescription(e.getMessage());
			}
			ProviderLoggers.TOKEN.info("[OP6214]{} Invalid DPoP proof: {}", LogUtils.log(requestCtx), e.getMessage());
			return new TokenErrorResponse(errorObject);
		} catch (JOSEException e) {
			// JOSEException reflects a server-side failure, not a bad proof. The outer process
			// turns it into server_error.
			throw new ProviderException(e.getMessage(), e);
		}
		
		return null;
	}
	
	
	/**
	 * Processes a refresh token grant with the authorisation store.
	 *
	 * @param grant         The refresh token grant. Must not be
	 *                      {@code null}.
	 * @param params        The extracted token request parameters. Must
	 *                      not be {@code null}.
	 * @param clientDetails The client details. Must not be {@code null}.
	 * @param requestCtx    The request context. Must not be
	 *                      {@code null}.
	 *
	 * @return The token response.
	 */
	private TokenResponse processRefresh(final RefreshTokenGrant grant,
					     final ExtractedTokenRequestParameters params,
					     final ClientDetails clientDetails,
					     final RequestContext requestCtx) {
		
		// Refresh assumes an identified client. Assertions run only when the JVM enables them.
		assert clientDetails.getInfo() != null;
		
		// The certificate and DPoP confirmations come from the request context. The third flag is
		// true for every client type other than confidential.
		Tokens tokens = getAuthorizationStore().refresh(
			clientDetails.getInfo().getID(),
			grant.getRefreshToken(),
			params.getScope(),
			new TokenBinding(
				requestCtx.getClientX509CertificateConfirmation(),
				requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP(),
				! ClientType.CONFIDENTIAL.equals(clientDetails.getType())),
			new TokenEncoderSPIContext(clientDetails.getInfo(), getAdvancedClaimsSource()),
			requestCtx);
		
		// A null result means the store rejected the refresh token, answered with invalid_grant.
		if (tokens == null) {
			ProviderLoggers.TOKEN.info("[OP6215]{} Invalid refresh token grant: client_id={}", LogUtils.log(requestCtx), clientDetails.getInfo().getID());
			return new TokenErrorResponse(OAuth2Error.INVALID_GRANT.setDescription("Invalid or expired refresh token"));
		}
		
		// The ID token string is taken from the metadata before the metadata is cleared. Reading
		// it afterwards would find no authorization.
		AuthorizationRecord authz = TokensMetadata.getAuthorization(tokens);
		String idTokenString = authz != null ? authz.getIDTokenString() : null;
		
		// The metadata is internal, it must not go into the token response
		TokensMetadata.clear(tokens);
		
		// With an ID token the response becomes an OpenID Connect one. The remaining metadata is
		// copied over.
		if (idTokenString != null) {
			OIDCTokens oidcTokens = new OIDCTokens(idTokenString, tokens.getAccessToken(), tokens.getRefreshToken(), null);
			oidcTokens.getMetadata().putAll(tokens.getMetadata());
			return new OIDCTokenResponse(oidcTokens);
		}
		
		// Without an ID token, a plain OAuth 2.0 access token response is returned.
		return new AccessTokenResponse(tokens);
	}
}
