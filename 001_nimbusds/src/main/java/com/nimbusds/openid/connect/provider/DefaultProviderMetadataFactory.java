/*
 * Builds the OpenID provider discovery metadata for a tenant from its Configuration and the
 * endpoint resolver, and can return it as JSON with a configured overlay applied. compose fills
 * the issuer, endpoint URIs, algorithm and type lists and the derived grant types, then adds
 * optional CIBA, federation and verified-claims sections, and applies custom parameters last. In a
 * single-tenant deployment the result is cached per issuer in a concurrent map, and later calls
 * return it without rebuilding. In a multi-tenant deployment it is rebuilt on every call.
 * composeWithOptionalOverlay calls compose and applies the overlay to a new JSON object each time,
 * so the overlay is never cached.
 */
package com.nimbusds.openid.connect.provider;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.GrantTypeUtils;
import com.nimbusds.openid.connect.provider.config.Configuration;
import com.nimbusds.openid.connect.provider.config.CustomMetadataUtils;
import com.nimbusds.openid.connect.provider.endpoints.EndpointResolver;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

/**
 * Default OpenID provider metadata factory.
 *
 * <p>When Native SSO or web session bootstrap is enabled the
 * {@link GrantType#TOKEN_EXCHANGE "grant_type" 'token_exchange'} parameter
 * value is advertised.
 */
public final class DefaultProviderMetadataFactory implements ProviderMetadataFactory {
    
    
    /**
     * The endpoint resolver.
     */
    private final EndpointResolver endpointResolver;
    
    
    /**
     * The pre-approved SPI grant types.
     */
    private final Set<GrantType> spiHandledGrantTypes;
    
    
    /**
     * Cached single-tenant OpenID provider metadata, lazy-loaded.
     */
    private final Map<Issuer, OIDCProviderMetadata> cachedSingleTenantMetadata = new ConcurrentHashMap<>();
    
    
    /**
     * Creates a new default OpenID provider metadata factory.
     *
     * @param endpointResolver    The endpoint resolver for the OpenID
     *                            provider. Must not be {@code null}.
     * @param spiHandledGrantTypes The pre-approved grant types handled by
     *                            custom SPI implementations within the
     *                            authorisation server. May be empty.
     */
    public DefaultProviderMetadataFactory(final EndpointResolver endpointResolver,
                                          final Set<GrantType> spiHandledGrantTypes) {
        // Both arguments are checked here, so a null fails at construction with a
        // NullPointerException rather than later inside compose.
        this.endpointResolver = Objects.requireNonNull(endpointResolver);
        // The set is stored by reference. Later changes to the caller's set show up in metadata
        // composed afterwards, except where a cached single-tenant instance is returned.
        this.spiHandledGrantTypes = Objects.requireNonNull(spiHandledGrantTypes);
    }
    
    
    /**
     * Resolves endpoints, copies configured lists, derives grant types and applies feature-gated
     * sections, all into one mutable OIDCProviderMetadata. In a single-tenant deployment the first
     * result is returned for every later call with the same issuer, so configuration read after
     * that first call has no effect there.
     */
    @Override
    public OIDCProviderMetadata compose(final TenantContext tenantCtx) {
        
        // The cache is only consulted for single-tenant deployments. If two first calls run at
        // once, each may compose its own instance, and the later put replaces the earlier one.
        if (tenantCtx.isSingleTenantDeployment()) {
            
            // Return the cached metadata if already composed
            
            OIDCProviderMetadata opMetadata = cachedSingleTenantMetadata.get(tenantCtx.getIssuer());
            // A null result means nothing has been composed yet for this issuer, so composition
            // goes ahead.
            if (opMetadata != null) {
                return opMetadata;
            }
        }
        
        // The issuer, subject types and JWK set URI are the constructor's required fields. Every
        // other field is set on this instance afterwards.
        OIDCProviderMetadata opMetadata = new OIDCProviderMetadata(
                tenantCtx.getIssuer(),
                List.copyOf(ProviderSpec.SUBJECT_TYPES),
                endpointResolver.resolveJWKSetURI(tenantCtx.getIssuer()));
        
        // The configuration is read per call from the tenant context, which lets each tenant's
        // settings shape its own metadata.
        Configuration config = Configuration.from(tenantCtx);
        
        // AuthorizationServerMetadata
        if (config.authz.endpoint != null) {
            // The authorization and PAR endpoints are only advertised when an authorization
            // endpoint is configured. The first is resolved from the whole tenant context, the
            // second from the issuer alone.
            opMetadata.setAuthorizationEndpointURI(endpointResolver.resolveAuthorizationEndpointURI(tenantCtx));
            opMetadata.setPushedAuthorizationRequestEndpointURI(endpointResolver.resolvePAREndpointURI(tenantCtx.getIssuer()));
        }
        opMetadata.setTokenEndpointURI(endpointResolver.resolveTokenEndpointURI(tenantCtx.getIssuer()));
        // These asserts run only with assertions enabled. They check that the resolver returned a
        // URI for each endpoint that is always advertised.
        assert opMetadata.getTokenEndpointURI() != null;
        opMetadata.setIntrospectionEndpointURI(endpointResolver.resolveIntrospectionEndpointURI(tenantCtx.getIssuer()));
        assert opMetadata.getIntrospectionEndpointURI() != null;
        opMetadata.setRevocationEndpointURI(endpointResolver.resolveRevocationEndpointURI(tenantCtx.getIssuer()));
        assert opMetadata.getRevocationEndpointURI() != null;
        opMetadata.setUserInfoEndpointURI(endpointResolver.resolveUserInfoEndpointURI(tenantCtx.getIssuer()));
        assert opMetadata.getUserInfoEndpointURI() != null;
        opMetadata.setRegistrationEndpointURI(endpointResolver.resolveRegistrationEndpointURI(tenantCtx.getIssuer()));
        assert opMetadata.getRegistrationEndpointURI() != null;
        // These URIs come from the full tenant context and have no asserts, unlike the
        // issuer-based endpoints above.
        opMetadata.setEndSessionEndpointURI(endpointResolver.resolveEndSessionEndpointURI(tenantCtx));
        opMetadata.setCheckSessionIframeURI(endpointResolver.resolveCheckSessionIframeURI(tenantCtx));
        opMetadata.setPolicyURI(endpointResolver.resolvePolicyURI(tenantCtx));
        opMetadata.setTermsOfServiceURI(endpointResolver.resolveTermsOfServiceURI(tenantCtx));
        opMetadata.setServiceDocsURI(endpointResolver.resolveServiceDocsURI(tenantCtx));
        
        // Response types are only set when configured, while response modes are copied
        // unconditionally. List.copyOf throws a NullPointerException on a null list or a null
        // element.
        if (config.authz.responseTypes != null) {
            opMetadata.setResponseTypes(List.copyOf(config.authz.responseTypes));
        }
        opMetadata.setResponseModes(List.copyOf(config.authz.responseModes));
        
        // Grant types are built in a fixed order: those inferred from response types, then
        // refresh_token, then token_exchange when native SSO or web session bootstrap is on, then
        // the SPI ones. Suppose the inferred list is [authorization_code], native SSO is on and
        // the SPI set is {password}. The result is [authorization_code, refresh_token,
        // token_exchange, password].
        List<GrantType> grantTypes = new ArrayList<>(GrantTypeUtils.inferGrantTypes(config.authz.responseTypes));
        grantTypes.add(GrantType.REFRESH_TOKEN);
        if (config.sso.nativeClientGroup.enable ||
            config.webSessionBootstrap.enable) {
            // AS-wide flag to enable grant type
            grantTypes.add(GrantType.TOKEN_EXCHANGE);
        }
        // No de-duplication is done. An SPI set containing refresh_token makes it appear twice.
        grantTypes.addAll(spiHandledGrantTypes);
        
        // The list is wrapped as unmodifiable, which is why the CIBA step below has to copy it
        // before appending.
        opMetadata.setGrantTypes(Collections.unmodifiableList(grantTypes));
        
        // isNotEmpty treats null and empty alike. In both cases the field stays unset and is left
        // out of the metadata.
        if (isNotEmpty(config.authz.allowedPKCE)) {
            opMetadata.setCodeChallengeMethods(List.copyOf(config.authz.allowedPKCE));
        }
        
        // Token endpoint auth methods are always copied, so the configuration must supply a
        // non-null list.
        opMetadata.setTokenEndpointAuthMethods(List.copyOf(config.token.authMethods));
        if (isNotEmpty(config.token.authJWSAlgs)) {
            opMetadata.setTokenEndpointJWSAlgs(List.copyOf(config.token.authJWSAlgs));
        }
        
        // Certificate-bound access tokens are advertised for every tenant, regardless of
        // configuration.
        opMetadata.setSupportsTLSClientCertificateBoundAccessTokens(true); // MTLS
        
        if (isNotEmpty(config.authz.requestJWSAlgs)) {
            opMetadata.setRequestObjectJWSAlgs(List.copyOf(config.authz.requestJWSAlgs));
        }
        
        if (isNotEmpty(config.authz.requestJWEAlgs)) {
            opMetadata.setRequestObjectJWEAlgs(List.copyOf(config.authz.requestJWEAlgs));
        }
        
        if (isNotEmpty(config.authz.requestJWEEncs)) {
            opMetadata.setRequestObjectJWEEncs(List.copyOf(config.authz.requestJWEEncs));
        }
        
        if (isNotEmpty(config.authz.responseJWSAlgs)) {
            opMetadata.setAuthorizationJWSAlgs(List.copyOf(config.authz.responseJWSAlgs));
        }
        
        if (isNotEmpty(config.authz.responseJWEAlgs)) {
            opMetadata.setAuthorizationJWEAlgs(List.copyOf(config.authz.responseJWEAlgs));
        }
        
        if (isNotEmpty(config.authz.responseJWEEncs)) {
            opMetadata.setAuthorizationJWEEncs(List.copyOf(config.authz.responseJWEEncs));
        }
        
        // DPoP algorithms come from fixed ProviderSpec values rather than from tenant
        // configuration.
        opMetadata.setDPoPJWSAlgs(List.copyOf(ProviderSpec.DPOP_JWS_ALGS));
        
        // These flags describe front-channel authorization requests, so they are only advertised
        // when an authorization endpoint exists.
        if (config.authz.endpoint != null) {
            
            opMetadata.setPromptTypes(List.copyOf(ProviderSpec.PROMPT_TYPES));
            
            opMetadata.setSupportsRequestParam(true);
            
            opMetadata.setSupportsRequestURIParam(true);
            
            opMetadata.setRequiresRequestURIRegistration(true);
            // The quota is published as a non-standard custom parameter, taken from the
            // registration configuration.
            opMetadata.setCustomParameter("request_uri_quota", config.reg.requestURIQuota);
            
            // Signed request objects are only advertised as required when the tenant's
            // always-require flag is set.
            opMetadata.setRequiresSignedRequestObject(config.authz.alwaysRequireSignedRequestJWT);
            
            opMetadata.setSupportsAuthorizationResponseIssuerParam(true);
        }
        
        // Rich authorization request types are only advertised when at least one type is
        // configured.
        if (CollectionUtils.isNotEmpty(config.rar.supportedTypes)) {
            opMetadata.setAuthorizationDetailsTypes(List.copyOf(config.rar.supportedTypes));
        }
        
        // OpenIDProviderMetadata
        
        opMetadata.setIDTokenJWSAlgs(List.copyOf(config.idToken.jwsAlgs));
        // ID token JWE algorithms and encryption methods are optional, while the ID token JWS
        // algorithms just above are copied unconditionally.
        if (isNotEmpty(config.idToken.jweAlgs)) {
            opMetadata.setIDTokenJWEAlgs(List.copyOf(config.idToken.jweAlgs));
        }
        if (isNotEmpty(config.idToken.jweEncs)) {
            opMetadata.setIDTokenJWEEncs(List.copyOf(config.idToken.jweEncs));
        }
        
        // Each UserInfo JWT setting is advertised independently and is skipped when null or empty.
        if (isNotEmpty(config.userinfo.jwsAlgs)) {
            opMetadata.setUserInfoJWSAlgs(List.copyOf(config.userinfo.jwsAlgs));
        }
        if (isNotEmpty(config.userinfo.jweAlgs)) {
            opMetadata.setUserInfoJWEAlgs(List.copyOf(config.userinfo.jweAlgs));
        }
        if (isNotEmpty(config.userinfo.jweEncs)) {
            opMetadata.setUserInfoJWEEncs(List.copyOf(config.userinfo.jweEncs));
        }
        
        // ACRs and scopes are passed as the configured collections themselves, not through
        // List.copyOf. Scopes are set even when empty.
        if (isNotEmpty(config.authz.advertisedACRs)) {
            opMetadata.setACRs(config.authz.advertisedACRs);
        }
        
        opMetadata.setScopes(config.authz.advertisedScopes);
        
        // Claim types are fixed ProviderSpec values. The advertised claims, displays and UI
        // locales below are optional tenant settings.
        opMetadata.setClaimTypes(List.copyOf(ProviderSpec.CLAIM_TYPES));
        
        if (isNotEmpty(config.authz.advertisedClaims)) {
            opMetadata.setClaims(List.copyOf(config.authz.advertisedClaims));
        }
        
        if (isNotEmpty(config.authz.advertisedDisplayTypes)) {
            opMetadata.setDisplays(List.copyOf(config.authz.advertisedDisplayTypes));
        }
        
        if (isNotEmpty(config.authz.advertisedUILocales)) {
            opMetadata.setUILocales(List.copyOf(config.authz.advertisedUILocales));
        }
        
        // Claims-parameter support and all four logout capabilities are advertised for every
        // tenant.
        opMetadata.setSupportsClaimsParams(true);
        
        opMetadata.setSupportsFrontChannelLogout(true);
        
        opMetadata.setSupportsFrontChannelLogoutSession(true);
        
        opMetadata.setSupportsBackChannelLogout(true);
        
        opMetadata.setSupportsBackChannelLogoutSession(true);
        
        // Native SSO is advertised from the same flag that also contributes token_exchange to the
        // grant types above.
        opMetadata.setSupportsNativeSSO(config.sso.nativeClientGroup.enable);
        
        // The grant list is unmodifiable at this point, so it is copied into a mutable list, CIBA
        // is appended and the list is rewrapped. As a result ciba always comes after the SPI grant
        // types.
        if (config.ciba.enable) {
            
            List<GrantType> modGrantTypes = new LinkedList<>(opMetadata.getGrantTypes());
            modGrantTypes.add(GrantType.CIBA);
            opMetadata.setGrantTypes(Collections.unmodifiableList(modGrantTypes));
            
            // The CIBA endpoint, delivery modes, request JWS algorithms and user code support are
            // only advertised when CIBA is enabled. The two lists are copied unconditionally
            // inside this block.
            opMetadata.setBackChannelAuthenticationEndpointURI(
                    endpointResolver.resolveCIBAEndpointURI(tenantCtx.getIssuer()));
            
            opMetadata.setBackChannelTokenDeliveryModes(
                    List.copyOf(config.ciba.tokenDeliveryModes));
            
            opMetadata.setBackChannelAuthenticationRequestJWSAlgs(
                    List.copyOf(config.ciba.requestJWSAlgs));
            
            opMetadata.setSupportsBackChannelUserCodeParam(config.ciba.supportUserCode);
        }
        
        // The federation fields are only set when federation is enabled. The registration types
        // are passed as the configured collection.
        if (config.federation.enable) {
            
            opMetadata.setSignedJWKSetURI(
                    endpointResolver.resolveSignedJWKSetURI(tenantCtx.getIssuer()));
            
            opMetadata.setClientRegistrationTypes(
                    config.federation.clientRegistrationTypes);
            
            opMetadata.setOrganizationName(config.federation.organizationName);
            
            // EXPLICIT and AUTOMATIC are checked independently. A tenant listing both gets the
            // registration endpoint as well as the automatic-registration auth methods.
            if (config.federation.clientRegistrationTypes.contains(ClientRegistrationType.EXPLICIT)) {
                opMetadata.setFederationRegistrationEndpointURI(
                        endpointResolver.resolveFederationRegistrationEndpoint(tenantCtx.getIssuer()));
            }
            
            if (config.federation.clientRegistrationTypes.contains(ClientRegistrationType.AUTOMATIC)) {
                
                opMetadata.setClientRegistrationAuthnMethods(
                        config.federation.autoClientAuthMethods);
            }
        }
        
        
        // Verified claims
        opMetadata.setSupportsVerifiedClaims(config.assurance.supportsVerifiedClaims);
        // The detailed verified-claims lists are only advertised when verified claims are
        // supported. Each list is skipped when null or empty.
        if (config.assurance.supportsVerifiedClaims) {
            if (isNotEmpty(config.assurance.supportedTrustFrameworks)) {
                opMetadata.setIdentityTrustFrameworks(List.copyOf(config.assurance.supportedTrustFrameworks));
            }
            if (isNotEmpty(config.assurance.supportedIdentityEvidenceTypes)) {
                opMetadata.setIdentityEvidenceTypes(List.copyOf(config.assurance.supportedIdentityEvidenceTypes));
            }
            if (isNotEmpty(config.assurance.supportedDocumentTypes)) {
                opMetadata.setDocumentTypes(List.copyOf(config.assurance.supportedDocumentTypes));
            }
            if (isNotEmpty(config.assurance.supportedIDDocumentTypes)) {
                opMetadata.setIdentityDocumentTypes(List.copyOf(config.assurance.supportedIDDocumentTypes));
            }
            if (isNotEmpty(config.assurance.supportedIdentityVerificationMethods)) {
                opMetadata.setIdentityVerificationMethods(List.copyOf(config.assurance.supportedIdentityVerificationMethods));
            }
            if (isNotEmpty(config.assurance.supportedMethodsForDocuments)) {
                opMetadata.setDocumentMethods(List.copyOf(config.assurance.supportedMethodsForDocuments));
            }
            if (isNotEmpty(config.assurance.supportedValidationMethodsForDocuments)) {
                opMetadata.setDocumentValidationMethods(List.copyOf(config.assurance.supportedValidationMethodsForDocuments));
            }
            if (isNotEmpty(config.assurance.supportedVerificationMethodsForDocuments)) {
                opMetadata.setDocumentVerificationMethods(List.copyOf(config.assurance.supportedVerificationMethodsForDocuments));
            }
            if (isNotEmpty(config.assurance.supportedElectronicRecordTypes)) {
                opMetadata.setElectronicRecordTypes(List.copyOf(config.assurance.supportedElectronicRecordTypes));
            }
            if (isNotEmpty(config.assurance.supportedVerifiedClaims)) {
                opMetadata.setVerifiedClaims(List.copyOf(config.assurance.supportedVerifiedClaims));
            }
            // Attachment types are copied even when empty, so a null list would throw from
            // List.copyOf. The assert only catches this when assertions are enabled.
            assert config.assurance.supportedAttachments != null; // should be an empty list at least
            opMetadata.setAttachmentTypes(List.copyOf(config.assurance.supportedAttachments));
            if (isNotEmpty(config.assurance.supportedDigestAlgs)) {
                opMetadata.setAttachmentDigestAlgs(List.copyOf(config.assurance.supportedDigestAlgs));
            }
        }
        
        
        // Custom parameters are applied after every built-in field has been set.
        CustomMetadataUtils.applyCustomParams(opMetadata, config.customMetadata);
        
        
        // Only the fully built instance is stored, so a lookup never sees partially populated
        // metadata. Multi-tenant results are never stored.
        if (tenantCtx.isSingleTenantDeployment()) {
            cachedSingleTenantMetadata.put(tenantCtx.getIssuer(), opMetadata);
        }
        
        return opMetadata;
    }
    
    
    /**
     * Composes the metadata, possibly from the single-tenant cache, then serialises it and applies
     * the tenant's metadata overlay to the JSON.
     */
    @Override
    public JSONObject composeWithOptionalOverlay(final TenantContext tenantCtx) {
        
        OIDCProviderMetadata opMetadata = compose(tenantCtx);
        
        Configuration config = Configuration.from(tenantCtx);
        
        // A fresh JSON object is made on each call, so the overlay never alters the cached
        // OIDCProviderMetadata instance.
        return CustomMetadataUtils.applyOverlay(opMetadata.toJSONObject(), config.metadataOverlay);
    }
}
