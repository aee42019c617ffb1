package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.PushedAuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.PushedAuthorizationRequest;
import com.nimbusds.oauth2.sdk.PushedAuthorizationResponse;
import com.nimbusds.oauth2.sdk.PushedAuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPTokenRequestVerifier;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.authz.InitialAuthorizationRequestProcessor;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPMeters;
import com.nimbusds.openid.connect.provider.dpop.DPoPUtils;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Pushed Authorisation Request (PAR) endpoint handler.
 */
@ThreadSafe
public class PARHandler {
	
	
	/**
	 * Request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;
	
	
	/**
	 * Client resolver.
	 */
	private final ClientResolver clientResolver;
	
	
	/**
	 * The TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;
	
	
	/**
	 * The DPoP proof replay checker.
	 */
	private final SingleUseChecker<DPoPProofUse> dPoPSingleUserChecker;
	
	
	/**
	 * The initial authorisation request processor.
	 */
	private final InitialAuthorizationRequestProcessor initialProcessor;
	
	
	/**
	 * The request JWT claims cache storage.
	 */
	private final RequestJWTClaimsCache requestJWTClaimsCache;
	
	
	/**
	 * The PAR endpoint meters.
	 */
	private final PAREndpointMeters meters = new PAREndpointMeters();
	
	
	/**
	 * The DPoP meters.
	 */
	private final DPoPMeters dPoPMeters;
	
	
	/**
	 * Creates a new PAR endpoint handler.
	 *
	 * @param tenantResolver         The tenant resolver. Must not be
	 *                               {@code null}.
	 * @param opMetadataFactory      The OpenID provider metadata factory.
	 *                               Must not be {@code null}.
	 * @param clientAuthenticator    The client authenticator. Must not be
	 *                               {@code null}.
	 * @param tlsConfig              The TLS configuration. Must not be
	 *                               {@code null}.
	 * @param clientRegistry         The extended read-only client registry.
	 *                               Must not be {@code null}.
	 * @param fedAutoClientRegistry  The federation auto-registration client
	 *                               registry.
	 * @param dPoPSingleUserChecker  The DPoP proof replay checker. Must not
	 *                               be {@code null}.
	 * @param spiInitCtx             The SPI initialisation context. Must not
	 *                               be {@code null}.
	 */
	public PARHandler(final TenantResolver tenantResolver,
			  final ProviderMetadataFactory opMetadataFactory,
			  final ClientAuthenticator clientAuthenticator,
			  final TLSConfiguration tlsConfig,
			  final ExtendedReadOnlyClientRegistry clientRegistry,
			  final FederationAutomaticClientRegistry fedAutoClientRegistry,
			  final SingleUseChecker<DPoPProofUse> dPoPSingleUserChecker,
			  final SPIInitContext spiInitCtx) {
		
		// Resolves the tenant and per-tenant settings for each request; the DPoP and PAR
		// configuration below is read from this context.
		requestContextResolver = new RequestContextResolver(tenantResolver);
		
		// The two boolean flags passed here are fixed for this endpoint, so every PAR client goes
		// through the same resolution rules.
		clientResolver = new ClientResolver(
			clientRegistry,
			fedAutoClientRegistry,
			clientAuthenticator,
			true,
			false);
		
		this.tlsConfig = tlsConfig;
		this.dPoPSingleUserChecker = dPoPSingleUserChecker;
		// Taken from the client registry so that the claims cached here can be looked up later
		// under the same PAR URI.
		this.requestJWTClaimsCache = clientRegistry.getRequestJWTClaimsCache();
		
		initialProcessor = new InitialAuthorizationRequestProcessor(
			EndpointName.PAR,
			opMetadataFactory,
			clientRegistry,
			fedAutoClientRegistry,
			spiInitCtx);
		
		// Uses the shared metric registry, so DPoP metrics from this handler appear next to those
		// of other endpoints.
		dPoPMeters = new DPoPMeters(MonitorRegistries.getMetricRegistry());
	}
	
	
	/**
	 * Returns the TLS configuration.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {
		return tlsConfig;
	}
	
	
	/**
	 * Returns the PAR endpoint meters.
	 *
	 * @return The meters.
	 */
	public PAREndpointMeters getMeters() {
		return meters;
	}
	
	
	/**
	 * Processes a PAR endpoint HTTP request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		// Tenant resolution runs first because every later log line, configuration lookup and the
		// issuer all depend on the resolved context.
		final RequestContext requestCtx;
		
		try {
			requestCtx = requestContextResolver.resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.PAR.error("[OP6600] Invalid PAR request: {}", e.getMessage());
			meters.invalidRequests.mark();
			// The tenant exception builds its own HTTP response, so no PAR error object is created
			// for this case.
			return e.toHTTPResponse();
		}
		
		PushedAuthorizationRequest parRequest;
		
		// The suppliers delay formatting of the form body until debug logging is enabled.
		ProviderLoggers.PAR.debug("[OP6604]{} Received form: {}", () -> LogUtils.log(requestCtx), httpRequest::getBody);
		
		try {
			parRequest = PushedAuthorizationRequest.parse(httpRequest);
			
		} catch (ParseException e) {
			meters.invalidRequests.mark();
			ProviderLoggers.PAR.info("[OP6601]{} Invalid PAR request: {}", LogUtils.log(requestCtx), e.getMessage());
			// The parse message is appended to the invalid_request description and is therefore
			// visible to the client.
			return new PushedAuthorizationErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage())).toHTTPResponse();
		}
		
		PushedAuthorizationResponse parResponse;
		
		try {
			parResponse = process(parRequest, requestCtx);
		} catch (Exception e) {
			meters.serverErrors.mark();
			ProviderLoggers.PAR.error("[OP6602]{} PAR error: {}", LogUtils.log(requestCtx), e.getMessage(), e);
			return new PushedAuthorizationErrorResponse(OAuth2Error.SERVER_ERROR).toHTTPResponse();
		}
		
		if (parResponse.indicatesSuccess()) {
			meters.successfulRequests.mark();
		} else {
			ErrorObject errorObject = parResponse.toErrorResponse().getErrorObject();
			// invalid_client errors are counted apart from other request errors, which all fall
			// into invalidRequests.
			if (OAuth2Error.INVALID_CLIENT.equals(errorObject)) {
				meters.invalidClientErrors.mark();
			} else {
				meters.invalidRequests.mark();
			}
		}
		
		return parResponse.toHTTPResponse();
	}
	
	
	/**
	 * Processes the specified PAR request.
	 *
	 * @param request    The PAR request. Must not be {@code null}.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The PAR response or error.
	 */
	public PushedAuthorizationResponse process(final PushedAuthorizationRequest request,
						   final RequestContext requestCtx) {
		
		ClientDetails clientDetails;
		try {
			// The client must be resolved and authenticated before anything in the authorisation
			// request is trusted; an authentication failure returns the sanitised error object.
			clientDetails = clientResolver.resolve(
				new PAREndpointClientIDResolver(request),
				request.getClientAuthenticationCandidates(),
				new RandomClientAuthenticationID(),
				requestCtx,
				ProviderLoggers.PAR);
		} catch (SanitizedInvalidClientException e) {
			return new PushedAuthorizationErrorResponse(e.getErrorObject());
		}
		
		assert clientDetails.getInfo() != null;
		
		
		AuthorizationRequest rawAuthzRequest = request.getAuthorizationRequest();
		
		// The client_id inside the pushed authorisation request must match the authenticated
		// client; otherwise one client could push a request on behalf of another.
		if (! rawAuthzRequest.getClientID().equals(clientDetails.getInfo().getID())) {
			return new PushedAuthorizationErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": Client ID mismatch"));
		}
		
		
		// Verify DPoP proof if present (optional)
		
		final SignedJWT dPoP;
		
		try {
			// A DPoP header that is present but cannot be parsed is rejected; only a missing
			// header skips DPoP.
			dPoP = requestCtx.getHTTPRequest().getPoPWithException();
		} catch (ParseException e) {
			final ErrorObject errorObject = OAuth2Error.INVALID_DPOP_PROOF.setDescription("Invalid JWT");
			return new PushedAuthorizationErrorResponse(errorObject);
		}
		
		if (dPoP != null) {
			
			// The proof is checked against this tenant's PAR endpoint URI with the clock skew,
			// maximum age and replay checker taken from the tenant's DPoP configuration.
			DPoPTokenRequestVerifier verifier =
				new DPoPTokenRequestVerifier(
					ProviderSpec.DPOP_JWS_ALGS,
					new DefaultEndpointResolver().resolvePAREndpointURI(requestCtx.getIssuer()),
					DPoPConfiguration.from(requestCtx).proofMaxClockSkew,
					DPoPConfiguration.from(requestCtx).proofMaxAge,
					dPoPSingleUserChecker);
			
			// Make DPoP verifier issuer unique for the current client ID + tenant
			DPoPIssuer dPoPIssuer = DPoPUtils.createTenantAwareDPoPIssuer(clientDetails.getInfo().getID(), requestCtx.getTenantID());
			
			// The iat is metered before verification, so proofs that are rejected later are
			// counted too.
			dPoPMeters.meterIAT(dPoP, DPoPConfiguration.from(requestCtx).proofMaxClockSkew, DPoPConfiguration.from(requestCtx).proofMaxAge, Instant.now());
			
			try {
				requestCtx.setJWKThumbprintConfirmationForVerifiedDPoP(
					verifier.verify(dPoPIssuer, dPoP, (Nonce) null));
				
			} catch (InvalidDPoPProofException e) {
				dPoPMeters.meterRejectedReplay(e);
				ErrorObject errorObject = OAuth2Error.INVALID_DPOP_PROOF;
				// The exception message becomes the error description only when ErrorObject
				// accepts it as legal; otherwise the bare invalid_dpop_proof code is sent.
				if (ErrorObject.isLegal(e.getMessage())) {
					errorObject = errorObject.setDescription(e.getMessage());
				}
				return new PushedAuthorizationErrorResponse(errorObject);
			
			} catch (JOSEException e) {
				// A JOSE failure is treated as a server fault, not as a bad proof, and ends up as
				// server_error in the HTTP layer.
				throw new ProviderException(e.getMessage(), e);
			}
		}
		
		
		Pair<AuthorizationRequest, OIDCClientInformation> authzRequest;
		try {
			authzRequest = initialProcessor.processForPAREndpoint(rawAuthzRequest, requestCtx);
			
		} catch (GeneralException e) {
			ErrorObject errorObject = e.getErrorObject();
			if (errorObject == null) {
				// A processing failure with no error object of its own is reported as
				// invalid_request carrying the exception message.
				errorObject = OAuth2Error.INVALID_REQUEST.setDescription(e.getMessage());
			}
			return new PushedAuthorizationErrorResponse(errorObject);
		}
		
		
		// Bind public key to authorisation request if DPoP proof verified
		try {
			// This runs after request processing so the thumbprint is applied to the processed
			// request. A proof thumbprint that conflicts with the request makes it fail with
			// invalid_dpop_proof.
			authzRequest = new ImmutablePair<>(DPoPUtils.applyDPoPJKT(authzRequest.getLeft(), requestCtx.getJWKThumbprintConfirmationForVerifiedDPoP()), authzRequest.getRight());
			
		} catch (InvalidDPoPProofException e) {
			return new PushedAuthorizationErrorResponse(OAuth2Error.INVALID_DPOP_PROOF.setDescription(e.getMessage()));
		}
		
		
		// Generate PAR URI and cache request JWT claims associated with it
		
		URI basePARURI = PARURI.generate();
		// The client gets the URI with the HMAC appended, but the claims are cached under the base
		// URI without it.
		URI hmacPARURI = PARURI.appendHMAC(basePARURI, requestCtx);
		
		// The same lifetime sets both the cache expiry and the expires_in value in the response,
		// so the two always agree.
		int parLifetimeSeconds = PARConfiguration.from(requestCtx).lifetime;
		
		// The claims are stored together with the client ID, issuer and tenant, which ties the
		// cached request to this client and tenant.
		requestJWTClaimsCache.cacheRequestJWTClaims(
			basePARURI,
			new RequestJWTClaims(
				clientDetails.getInfo().getID(),
				authzRequest.getLeft().toJWTClaimsSet(),
				null,
				requestCtx.getIssuer(),
				requestCtx.getTenantID()),
			parLifetimeSeconds);
		
		return new PushedAuthorizationSuccessResponse(hmacPARURI, parLifetimeSeconds);
	}
	
	
	/**
	 * Shuts down this PAR endpoint handler.
	 */
	public void shutdown() {
		initialProcessor.shutdown();
	}
}
