package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.dpop.DPoPBindingValidator;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.idtoken.SessionIDGenerator;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenIntrospection;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.IDTokenClaims;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOTokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOUtils;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.provider.wsb.WebSessionBootstrapTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.text.ParseException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating token exchange grant handler.
 */
@ThreadSafe
public class DelegatingTokenExchangeGrantHandler extends DelegatingGrantHandler<TokenExchangeGrant> {
	
	
	/**
	 * The optional token exchange grant handler.
	 */
	private final @Nullable TokenExchangeGrantHandler tokenExchangeGrantHandler;
	
	
	/**
	 * The built-in SSO token exchange grant handler.
	 */
	private final NativeClientGroupSSOTokenExchangeGrantHandler ssoTokenExchangeGrantHandler;
	
	
	/**
	 * The built-in Web Session Bootstrap (WSB) token exchange grant
	 * handler.
	 */
	private final WebSessionBootstrapTokenExchangeGrantHandler webSessionBootstrapTokenExchangeGrantHandler;
	
	
	/**
	 * The session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new delegating token exchange grant handler.
	 *
	 * @param authzStore                  The authorisation store. Must
	 *                                    not be {@code null}.
	 * @param sessionStore                The session store. Must not be
	 *                                    {@code null}.
	 * @param idTokenFactory              The ID token factory. Must not
	 *                                    be {@code null}.
	 * @param tokenExchangeGrantHandler   The optional token exchange
	 *                                    grant handler (service
	 *                                    provider), {@code null} if not
	 *                                    available.
	 * @param ssoTokenExchangeGrantHandler The built-in (mandatory) SSO
	 *                                     token exchange grant handler.
	 *                                     Must not be {@code null}.
	 */
	public DelegatingTokenExchangeGrantHandler(final AuthorizationStore authzStore,
	                                           final SubjectSessionStore sessionStore,
	                                           final IDTokenFactory idTokenFactory,
	                                           final @Nullable TokenExchangeGrantHandler tokenExchangeGrantHandler,
	                                           final NativeClientGroupSSOTokenExchangeGrantHandler ssoTokenExchangeGrantHandler) {
		
		// The same optional handler is passed up so the base class can answer isAvailable() and
		// the unavailable error for it.
		super(authzStore, idTokenFactory, tokenExchangeGrantHandler);
		
		this.sessionStore = Objects.requireNonNull(sessionStore);
		
		this.tokenExchangeGrantHandler = tokenExchangeGrantHandler;
		
		this.ssoTokenExchangeGrantHandler = Objects.requireNonNull(ssoTokenExchangeGrantHandler);
		
		// The WSB handler is always built here from the same factory and store, so it cannot be
		// swapped or disabled through the constructor.
		this.webSessionBootstrapTokenExchangeGrantHandler = new WebSessionBootstrapTokenExchangeGrantHandler(
			idTokenFactory,
			authzStore
		);
	}
	
	
	/**
	 * Handlers are tried in a fixed order: native SSO first, then Web Session Bootstrap, then the
	 * optional third-party handler. The first non-null authorisation wins, so a grant the SSO
	 * handler accepts never reaches the others.
	 */
	@Override
	public TokenResponse process(final TokenExchangeGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// Check for native SSO session request under generic OpenID Connect
		Base64URL sidKey = null;
		// Stay null unless the SSO handler answered; they then feed the session ID and device
		// secret hash claims of the ID token.
		DeviceSecret deviceSecret = null;
		TokenExchangeAuthorization authzResponse;
		
		try {
			authzResponse = ssoTokenExchangeGrantHandler.handle(grant, tokenRequestParams, clientDetails, requestCtx);
			
			if (authzResponse != null) {
				// Any non-null answer from the SSO handler is assumed to be this subtype; another
				// type would fail the cast with a ClassCastException.
				var ssoAuthzResponse = (NativeClientGroupSSOTokenExchangeAuthorization) authzResponse;
				sidKey = ssoAuthzResponse.getSIDKey();
				deviceSecret = ssoAuthzResponse.getDeviceSecret();
			}
		} catch (final GeneralException e) {
			// A rejection by a built-in handler ends the request with its error; later handlers
			// are not tried.
			return toTokenResponse(e);
		}
		
		if (authzResponse == null) {
			// Check for Web Session Bootstrap
			try {
				authzResponse =
					webSessionBootstrapTokenExchangeGrantHandler.handle(
						grant,
						tokenRequestParams,
						clientDetails,
						requestCtx);
			} catch (final GeneralException e) {
				return toTokenResponse(e);
			}
		}
		
		if (authzResponse == null) {
			// Check for optional third-party handler
			if (! isAvailable()) {
				return createTokenErrorResponseForUnavailable(GrantType.TOKEN_EXCHANGE);
			}
			
			try {
				authzResponse =
					processGeneric(grant, tokenRequestParams, clientDetails, requestCtx);
			} catch (final GeneralException e) {
				return toTokenResponse(e);
			}
		}
		
		final Authorization authz = createAuthorization(
			requestCtx.getIssuer(),
			clientDetails.getInfo().getID(),
			authzResponse,
			sidKey
		);
		
		// Effectively final copy, needed because the lambdas below capture it.
		final Base64URL finalSIDKey = sidKey;
		
		// The token is bound to the client certificate or verified DPoP key when present; the
		// third flag is true for every client that is not confidential.
		final Tokens tokenPair = getAuthorizationStore()
			.putAndGetTokens(
				authz,
				new TokenBinding(
					requestCtx.getClientX509CertificateConfirmation(),
					requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP(),
					! ClientType.CONFIDENTIAL.equals(clientDetails.getType())
				),
				new TokenEncoderSPIContext(
					clientDetails.getInfo(),
					() -> SPIConverters.toSPISubjectSession(
						finalSIDKey != null ? sessionStore.get(finalSIDKey, true, requestCtx) : null
					),
					getAdvancedClaimsSource()
				),
				TokenTypeURI.ACCESS_TOKEN,
				requestCtx);
		
		final DeviceSecret finalDeviceSecret = deviceSecret;
		
		// The ID token is created after the tokens are stored; the customiser adds sid and ds_hash
		// only for SSO exchanges.
		final JWT idToken = createIDToken(
			clientDetails.getInfo(),
			authzResponse,
			() -> finalDeviceSecret != null ? new SID(finalDeviceSecret.getValue()) : null,
			() -> finalSIDKey != null ? sessionStore.get(finalSIDKey, true, requestCtx) : null,
			(idTokenClaimsSet) -> {
				
				if (finalSIDKey != null) {
					idTokenClaimsSet.setSessionID(SessionIDGenerator.generate(
						clientDetails.getInfo().getID(),
						finalSIDKey
					));
				}
				
				if (finalDeviceSecret != null) {
					idTokenClaimsSet.setDeviceSecretHash(NativeClientGroupSSOUtils.computeDeviceSecretHash(finalDeviceSecret));
				}
			},
			requestCtx);
		
		return toTokenResponse(tokenPair, idToken);
	}
	
	
	/**
	 * Processes a generic token exchange grant by delegating it to the
	 * optional, third-party {@link #tokenExchangeGrantHandler}, which
	 * must be available.
	 *
	 * @param grant             The token exchange grant. Must not be
	 *                          {@code null}.
	 * @param tokenRequestParams The extracted token request parameters.
	 *                          Must not be {@code null}.
	 * @param clientDetails     The client details. Must not be
	 *                          {@code null}.
	 * @param requestCtx        The request context. Must not be
	 *                          {@code null}.
	 *
	 * @return The token exchange authorisation response.
	 *
	 * @throws GeneralException If the grant handler rejected the grant.
	 */
	private TokenExchangeAuthorization processGeneric(final TokenExchangeGrant grant,
							  final ExtractedTokenRequestParameters tokenRequestParams,
							  final ClientDetails clientDetails,
							  final RequestContext requestCtx)
		throws GeneralException {
		
		// Unidentified clients are expected to be rejected before this point; the assert only runs
		// with assertions enabled.
		assert ! ClientType.UNIDENTIFIED.equals(clientDetails.getType());
		final boolean confidentialClient = clientDetails.getType().equals(ClientType.CONFIDENTIAL);
		
		// Lazy, per-request view of the subject token handed to the third-party handler; nothing
		// is inspected unless the handler asks.
		final TokenIntrospection tokenIntrospection = new TokenIntrospection() {
			
			// Cache the result across multiple accesses
			private final AtomicReference<AccessTokenAuthorization> accessTokenIntrospectionResult = new AtomicReference<>();
			// Only non-null results are cached, so a token that fails inspection is inspected
			// again on each call. Two threads may race and both inspect, which only duplicates
			// work.
			private final AtomicReference<IDTokenClaims> idTokenIntrospectionResult = new AtomicReference<>();
			
			
			private @Nullable AccessTokenAuthorization inspectAccessToken() {
				
				// Token types other than access token or JWT are never looked up as access tokens.
				if (! impliesAccessToken(grant.getSubjectTokenType())) {
					return null;
				}
				
				final AccessTokenAuthorization tokenAuthz =
					getAuthorizationStore()
						.inspect(new TypelessAccessToken(grant.getSubjectToken().getValue()), false, null, requestCtx);
				
				if (tokenAuthz == null) {
					return null;
				}
				
				// A subject access token issued to another client is refused, so a client cannot
				// exchange a token it was not issued.
				if (! clientDetails.getInfo().getID().equals(tokenAuthz.getClientID())) {
					ProviderLoggers.TOKEN.info("[OP6216]{} Invalid token exchange subject_token (as access token): Client ID mismatch: requesting client_id={} token_client_id={}",
						LogUtils.log(requestCtx),
						clientDetails.getInfo().getID(),
						tokenAuthz.getClientID());
					return null;
				}
				
				if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz, requestCtx.getClientX509CertificateConfirmation(), ProviderLoggers.TOKEN)) {
					return null;
				}
				
				// Sender-constrained tokens must be presented with the matching certificate or
				// DPoP proof, as at a resource server.
				if (! DPoPBindingValidator.isValid(
					new TypelessAccessToken(grant.getSubjectToken().getValue()),
					tokenAuthz,
					requestCtx.getHTTPRequest().getDPoP(),
					requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP(),
					ProviderLoggers.TOKEN)) {
					return null;
				}
				
				return tokenAuthz;
			}
			
			
			private @Nullable IDTokenClaims inspectIDToken() {
				
				if (! impliesIDToken(grant.getSubjectTokenType())) {
					return null;
				}
				
				JWT jwt;
				try {
					// Only signed JWTs parse here; other JWT forms give a null result.
					jwt = SignedJWT.parse(grant.getSubjectToken().getValue());
				} catch (ParseException e) {
					return null;
				}
				
				final IDTokenClaims idTokenClaims;
				try {
					idTokenClaims = IDTokenUtils.toIDTokenClaims(getIDTokenFactory().validateIDToken(jwt, clientDetails::getInfo, requestCtx));
				} catch (final BadJWTException | ClientMetadataConflictException e) {
					return null;
				} catch (final GeneralException e) {
					// Other validation failures are not treated as a bad token and surface as an
					// unchecked error from the getter.
					throw new RuntimeException(e);
				}
				
				// Audience is compared as plain strings against the client ID value.
				if (! Audience.toStringList(idTokenClaims.getAudience()).contains(clientDetails.getInfo().getID().getValue())) {
					ProviderLoggers.TOKEN.info("[OP6218]{} Invalid token exchange subject_token (as ID token): Client ID mismatch: client_id={} id_token_aud={}",
						LogUtils.log(requestCtx),
						clientDetails.getInfo().getID(),
						idTokenClaims.getAudience());
					return null;
				}
				
				return idTokenClaims;
			}
			
			
			@Override
			public @Nullable AccessTokenAuthorization getAccessTokenAuthorization() {
				
				if (accessTokenIntrospectionResult.get() != null) {
					// Return cached result
					return accessTokenIntrospectionResult.get();
				}
				
				accessTokenIntrospectionResult.set(inspectAccessToken());
				return accessTokenIntrospectionResult.get();
			}
			
			
			@Override
			public @Nullable IDTokenClaims getIDTokenClaims() {
				
				if (idTokenIntrospectionResult.get() != null) {
					// Return cached result
					return idTokenIntrospectionResult.get();
				}
				
				idTokenIntrospectionResult.set(inspectIDToken());
				return idTokenIntrospectionResult.get();
			}
			
			
			@Override
			public @Nullable OIDCClientMetadata getOIDCClientMetadata() {
				
				// Client metadata is returned only when the subject token is a valid access token
				// of this client.
				final AccessTokenAuthorization tokenAuthz = getAccessTokenAuthorization();
				if (tokenAuthz == null) {
					return null;
				}
				return clientDetails.getInfo().getOIDCMetadata();
			}
		};
		
		assert tokenExchangeGrantHandler != null;
		assert clientDetails.getInfo() != null;
		
		return tokenExchangeGrantHandler.processGrant(
			grant,
			tokenRequestParams,
			clientDetails.getInfo().getID(),
			confidentialClient,
			clientDetails.getInfo().getOIDCMetadata(),
			tokenIntrospection,
			() -> new ConfiguredJWTSigner(requestCtx), // JWS signer factory
			new DefaultGrantHandlerContext(requestCtx));
	}
	
	
	/**
	 * Copies the handler's token lifetime and refresh token choices onto the stored authorisation
	 * and links it to the SSO session key, which is null outside SSO.
	 */
	Authorization createAuthorization(final Issuer issuer,
					  final ClientID clientID,
					  final TokenExchangeAuthorization handlerResponse,
					  final @Nullable Base64URL sidKey) {
		// Create Authorization with required fields
		final Authorization authz = createAuthorization(issuer, clientID, handlerResponse);
		authz.setLongLived(handlerResponse.isLongLived());
		authz.setIssuesRefreshToken(handlerResponse.getRefreshTokenSpec().issue());
		authz.setRefreshTokenLifetime(handlerResponse.getRefreshTokenSpec().getLifetime());
		authz.setRotatesRefreshToken(handlerResponse.getRefreshTokenSpec().getRotate());
		authz.setSubjectSIDKey(sidKey);
		return authz;
	}
	
	
	/**
	 * Returns {@code true} if the specified type URI implies the token
	 * {@code subject_token} of a token exchange request could be an
	 * access token.
	 *
	 * @param tokenTypeURI The {@code subject_token_type} specified in the
	 *                     token exchange request. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if {@code subject_token} could be an access
	 *         token, {@code false} otherwise.
	 */
	static boolean impliesAccessToken(final TokenTypeURI tokenTypeURI) {
		
		// A generic JWT type may be an access token, so it is tried as one too.
		return TokenTypeURI.ACCESS_TOKEN.equals(tokenTypeURI)
			|| TokenTypeURI.JWT.equals(tokenTypeURI);
	}
	
	
	/**
	 * Returns {@code true} if the specified type URI implies the token
	 * {@code subject_token} of a token exchange request could be an ID
	 * token.
	 *
	 * @param tokenTypeURI The {@code subject_token_type} specified in the
	 *                     token exchange request. Must not be
	 *                     {@code null}.
	 *
	 * @return {@code true} if {@code subject_token} could be an ID
	 *         token, {@code false} otherwise.
	 */
	static boolean impliesIDToken(final TokenTypeURI tokenTypeURI) {
		
		// Only the exact ID token type URI counts; a generic JWT type is never checked as an ID
		// token.
		return TokenTypeURI.ID_TOKEN.equals(tokenTypeURI);
	}
}
