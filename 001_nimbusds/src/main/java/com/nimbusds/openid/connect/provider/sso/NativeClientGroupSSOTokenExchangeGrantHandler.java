package com.nimbusds.openid.connect.provider.sso;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenTypeURI;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenValidator;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeAuthorization;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOBackChannelAuthorization;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandler;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandlerContext;
import com.nimbusds.openid.connect.provider.token.grants.IDTokenValidatorForTokenExchange;
import com.nimbusds.openid.connect.sdk.OIDCError;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.DeviceSecretHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.id.InvalidPairwiseSubjectException;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSSOScopeValue;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecret;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Native client group SSO token exchange grant handler.
 */
public class NativeClientGroupSSOTokenExchangeGrantHandler extends AbstractNativeClientGroupSSOHandler {
    
    
    /**
     * The ID token validator for token exchange.
     */
    private final IDTokenValidatorForTokenExchange idTokenValidatorForTokenExchange;
    
    
    /**
     * The configured SPI handler, {@code null} if none.
     */
    private final @Nullable DeviceSSOHandler deviceSSOHandlerSPI;
    
    
    /**
     * Creates a new native client group SSO token exchange grant
     * handler.
     *
     * @param deviceSSOHandlerSPI The configured SPI handler, {@code null}
     *                            if none.
     * @param sessionStore        The subject session store. Must not be
     *                            {@code null}.
     * @param idTokenValidator    The ID token validator. Must not be
     *                            {@code null}.
     */
    public NativeClientGroupSSOTokenExchangeGrantHandler(final @Nullable DeviceSSOHandler deviceSSOHandlerSPI,
                                                         final SubjectSessionStore sessionStore,
                                                         final IDTokenValidator idTokenValidator) {
        super(sessionStore);
        this.deviceSSOHandlerSPI = deviceSSOHandlerSPI;
        // The false flag is passed through to the validator as is; its meaning lies in that class.
        this.idTokenValidatorForTokenExchange = new IDTokenValidatorForTokenExchange(idTokenValidator, false);
    }
    
    
    /**
     * Loads the optional Device SSO handler SPI.
     *
     * @param initCtx The SPI initialisation context.
     *
     * @return The Device SSO handler, {@code null} if none.
     */
    public static @Nullable DeviceSSOHandler loadSPI(final InitContext initCtx) {
        // Returns null when no enabled DeviceSSOHandler is found, which is why the field is
        // nullable and handle() checks it.
        return ExtendedServiceLoaderUtility.loadSingleEnabled(DeviceSSOHandler.class, initCtx, "OP7106");
    }
    
    
    /**
     * Returns {@code true} if the handler is applicable to the specified
     * token exchange grant.
     *
     * @param tokenExchangeGrant The token exchange grant. Must not be
     *                           {@code null}.
     *
     * @return {@code true} if applicable, otherwise {@code false}.
     */
    static boolean isApplicable(final TokenExchangeGrant tokenExchangeGrant) {
        
        // All four conditions must hold: an ID token as subject and a device secret as actor, both
        // present, otherwise another grant handler is left to deal with the request.
        return TokenTypeURI.ID_TOKEN.equals(tokenExchangeGrant.getSubjectTokenType()) &&
               TokenTypeURI.DEVICE_SECRET.equals(tokenExchangeGrant.getActorTokenType()) &&
               tokenExchangeGrant.getSubjectToken() != null &&
               tokenExchangeGrant.getActorToken() != null;
    }
    
    
    /**
     * Resolves Device SSO back-channel authorisation.
     *
     * @param tokenExchangeGrant  The token exchange grant. Must not be
     *                            {@code null}.
     * @param tokenRequestParams  The token request parameters for custom
     *                            processing by a SPI plugin. These are
     *                            specific to the grant type. Must not be
     *                            {@code null}.
     * @param clientDetails       The verified details of the client
     *                            application. Must not be {@code null}.
     * @param requestCtx          The token request context. Must not be
     *                            {@code null}.
     *
     * @return The native client group SSO token exchange authorisation,
     *         {@code null} if the handler isn't applicable or native
     *         client group SSO is disabled.
     *
     * @throws GeneralException If the request is invalid.
     */
    public @Nullable NativeClientGroupSSOTokenExchangeAuthorization handle(final TokenExchangeGrant tokenExchangeGrant,
                                                                           final TokenRequestParameters tokenRequestParams,
                                                                           final ClientDetails clientDetails,
                                                                           final RequestContext requestCtx)
            throws GeneralException {
        
        assert clientDetails != null;
        assert clientDetails.getInfo() != null;
        
        // Return null rather than throw, so a caller can try other token exchange handlers for
        // grants this one does not cover.
        if (! isApplicable(tokenExchangeGrant)) {
            return null;
        }
        
        final SSOConfiguration ssoConfig = SSOConfiguration.from(requestCtx);
        
        if (! ssoConfig.nativeClientGroup.enable) {
            // Native client group SSO disabled
            return null;
        }
        
        // This check runs only once the grant is applicable and the feature is enabled, so a
        // missing plugin fails loudly here as a server-side error instead of being silently
        // skipped.
        if (deviceSSOHandlerSPI == null || ! deviceSSOHandlerSPI.isEnabled()) {
            throw new ProviderException("A device SSO handler SPI plugin must be provided and enabled: " +
                                        DeviceSSOHandler.class.getCanonicalName());
        }
        
        // Check client authorisation for native sign-in / SSO
        if (clientDetails.getInfo().getMetadata().getScope() == null ||
            ! clientDetails.getInfo().getMetadata().getScope().contains(DeviceSSOScopeValue.DEVICE_SSO)) {
            ProviderLoggers.TOKEN.info("[OP7112]{} Client not authorized for native client group SSO: client_id={}",
                    LogUtils.log(requestCtx), clientDetails.getInfo().getID());
            throw new GeneralException(OAuth2Error.UNAUTHORIZED_CLIENT.setDescription("Client not registered for native client group SSO"));
        }
        
        // Validate and process ID token
        final IDTokenClaimsSet idTokenClaims = idTokenValidatorForTokenExchange.validateIDToken(tokenExchangeGrant.getSubjectToken(), clientDetails, requestCtx);
        
        // ds_hash must be present
        final DeviceSecretHash idTokenDSHash = idTokenClaims.getDeviceSecretHash();
        if (idTokenDSHash == null) {
            throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("ID token must include ds_hash"));
        }
        
        // Check if device secret is linked to a native client group SSO session
        final DeviceSecret deviceSecret = new DeviceSecret(tokenExchangeGrant.getActorToken().getValue());
        // The device secret value doubles as the session ID of the native client group session, so
        // a lookup by it finds the bound session directly.
        final SID sid = new SID(deviceSecret.getValue());
        // Only sessions in the NCG context are looked up, so a secret that matches a session of
        // another context is not found here.
        final SubjectSession ncgSession = sessionStore.get(sid, SessionContext.NCG, false, requestCtx);
        
        // A missing session means the secret is unknown or expired; interaction_required with
        // status 400 tells the client to sign the user in again.
        if (ncgSession == null) {
            throw new GeneralException(OIDCError.INTERACTION_REQUIRED.setHTTPStatusCode(400)
                    .setDescription("Invalid / expired device_secret"));
        }
        
        // A session with a stored JWK thumbprint was bound to a DPoP key, so the request must
        // carry a verified DPoP proof for that same key.
        if (ncgSession.getJWKThumbprint() != null) {
            // DPoP-bound session - DPoP proof is mandatory
            if (requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP() == null) {
                ProviderLoggers.TOKEN.info("[OP7110]{} Missing device_secret DPoP proof for native client group SSO, ending subject session: client_id={} sub={}",
                        LogUtils.log(requestCtx), clientDetails.getInfo().getID(), ncgSession.getSubject());
                throw new GeneralException(OAuth2Error.INVALID_DPOP_PROOF.setDescription("Missing device_secret DPoP proof"));
            }
            // The verified proof's thumbprint must equal the session's thumbprint exactly; any
            // other key is rejected.
            if (! requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP().getValue().equals(ncgSession.getJWKThumbprint())) {
                ProviderLoggers.TOKEN.info("[OP7111]{} Invalid device_secret DPoP proof for native client group SSO, ending subject session: client_id={} sub={}",
                        LogUtils.log(requestCtx), clientDetails.getInfo().getID(), ncgSession.getSubject());
                throw new GeneralException(OAuth2Error.INVALID_DPOP_PROOF.setDescription("Invalid device_secret DPoP proof"));
            }
        }
        
        // Check user authentication lifetime limit
        if (ncgSession.authLifetimeHasExpired(Instant.now())) {
            // Signal login required
            throw new GeneralException(OIDCError.INTERACTION_REQUIRED.setHTTPStatusCode(400)
                    .setDescription("User authentication required"));
        }
        
        // Check that id_token subject matches subject data for associated session
        final Subject idTokenLocalSubject;
        // The ID token subject may be pairwise for this client, so it is decoded to the local
        // subject before comparing with the session subject.
        try {
            idTokenLocalSubject = SubjectCodec.decode(
                    idTokenClaims.getSubject(),
                    clientDetails.getInfo().getOIDCMetadata(),
                    CachingJWKSetLoader.loadForOP(requestCtx));
        } catch (InvalidPairwiseSubjectException e) {
            ProviderLoggers.TOKEN.warn("[OP7116]{} Invalid pairwise ID token subject: client_id={} sub={} {}",
                    LogUtils.log(requestCtx), clientDetails.getInfo().getID(), idTokenClaims.getSubject(), e.getMessage());
            throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Invalid pairwise ID token subject"));
        }
        
        // Together with the ds_hash check below, this binds the ID token to the device secret:
        // both the subject and the hash must agree.
        if (! idTokenLocalSubject.equals(ncgSession.getSubject())) {
            ProviderLoggers.TOKEN.info("[OP7113]{} ID token subject doesn't match subject session: client_id={} id_token_sub={} session_sub={}",
                    LogUtils.log(requestCtx), clientDetails.getInfo().getID(), idTokenLocalSubject, ncgSession.getSubject());
            throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Bad ID token / device_secret binding"));
        }
        
        // Check that id_token ds_hash value matches device_secret hash
        final DeviceSecretHash dsHash = NativeClientGroupSSOUtils.computeDeviceSecretHash(deviceSecret);
        // The hash is recomputed from the presented secret and compared with the ds_hash claim of
        // the validated ID token.
        if (! dsHash.equals(idTokenDSHash)) {
            ProviderLoggers.TOKEN.info("[OP7115]{} ID token ds_hash doesn't match device_secret: client_id={} sub={}",
                    LogUtils.log(requestCtx), clientDetails.getInfo().getID(), ncgSession.getSubject());
            throw new GeneralException(OAuth2Error.INVALID_GRANT.setDescription("Bad ID token / device_secret binding"));
        }
    
        // The SPI plugin decides the scope and token specs; by this point the request has passed
        // every binding and lifetime check.
        final DeviceSSOBackChannelAuthorization authZ = deviceSSOHandlerSPI.processBackChannelRequest(
                idTokenLocalSubject,
                idTokenClaims,
                SPIConverters.toSPISubjectSession(ncgSession),
                tokenRequestParams,
                clientDetails.getInfo().getID(),
                ClientType.CONFIDENTIAL.equals(clientDetails.getType()),
                clientDetails.getInfo().getOIDCMetadata(),
                new DeviceSSOHandlerContext() {
                    @Override
                    public Set<String> resolveClaimNames(final @Nullable Scope scope) {
                        return OIDCScopeValue.resolveClaimNames(
                                scope,
                                CustomClaimsMap.from(requestCtx).map());
                    }
        
                    @Override
                    public Issuer getIssuer() {
                        return requestCtx.getIssuer();
                    }
                });
        
        // Ensure RP registration in the NCG session
        if (! ncgSession.getRelyingParties().contains(clientDetails.getInfo().getID())) {
            // The client is added only if absent, so repeat exchanges by the same client do not
            // write to the store again.
            sessionStore.addRelyingParty(sid, clientDetails.getInfo().getID(), requestCtx);
        }
        
        // A copy of the plugin scope is made, so adding device_sso below leaves the plugin's scope
        // untouched.
        final Scope finalScope = new Scope(authZ.getScope());
        
        // device_sso is granted only along with a refresh token, so a client gets no SSO
        // capability from access-token-only grants.
        if (authZ.getRefreshTokenSpec().issue()) {
            // Add device_sso scope when a refresh token is issued
            finalScope.add(DeviceSSOScopeValue.DEVICE_SSO);
        }
        
        return new NativeClientGroupSSOTokenExchangeAuthorization(
                new TokenExchangeAuthorization(
                        idTokenLocalSubject, // the local subject of the ID token
                        finalScope,
                        false,
                        authZ.getAccessTokenSpec(),
                        authZ.getRefreshTokenSpec(),
                        authZ.getIDTokenSpec(),
                        authZ.getClaimsSpec(),
                        authZ.getData()),
                deviceSecret);
    }
}
