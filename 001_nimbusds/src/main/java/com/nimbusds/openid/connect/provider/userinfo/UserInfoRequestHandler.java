package com.nimbusds.openid.connect.provider.userinfo;

import com.codahale.metrics.Meter;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.InspectedAccessToken;
import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.dpop.verifiers.AccessTokenValidationException;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPIssuer;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProtectedResourceRequestVerifier;
import com.nimbusds.oauth2.sdk.dpop.verifiers.InvalidDPoPProofException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.token.DPoPTokenError;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.claims.ClaimsRequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPMeters;
import com.nimbusds.openid.connect.provider.dpop.DPoPUtils;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenTaggedClaim;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateBindingValidator;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect UserInfo endpoint request handler (OpenID Connect Core
 * 1.0, section 5.3). Accepts Bearer (RFC 6750) and DPoP (RFC 9449) access
 * tokens, checks the token's client certificate and DPoP bindings and the
 * {@code openid} scope, sources the consented claims in the consented
 * locales, adds the consent's preset claims, and returns them as JSON, or
 * as a signed and / or encrypted JWT if the client registered for that.
 */
@ThreadSafe
public class UserInfoRequestHandler {
	
	
	/**
	 * UserInfo endpoint meters.
	 *
	 * <ul>
	 *     <li>{@code userInfoEndpoint.successfulRequests}
	 *     <li>{@code userInfoEndpoint.invalidTokenErrors}
	 *     <li>{@code userInfoEndpoint.forbiddenErrors}
	 *     <li>{@code userInfoEndpoint.serverErrors}
	 * </ul>
	 */
	public static class Meters {
		
		
		/**
		 * The successful requests.
		 */
		public final Meter successfulRequests = new Meter();
		
		
		/**
		 * The requests with a missing or invalid access token.
		 */
		public final Meter invalidTokenErrors = new Meter();
		
		
		/**
		 * The requests with insufficient scope.
		 */
		public final Meter forbiddenErrors = new Meter();
		
		
		/**
		 * The server errors.
		 */
		public final Meter serverErrors = new Meter();
		
		
		/**
		 * Creates and registers the UserInfo endpoint meters.
		 */
		public Meters() {
			// Each construction registers under these fixed names. The handler creates one
			// instance per handler.
			MonitorRegistries.register("userInfoEndpoint.successfulRequests", successfulRequests);
			MonitorRegistries.register("userInfoEndpoint.invalidTokenErrors", invalidTokenErrors);
			MonitorRegistries.register("userInfoEndpoint.forbiddenErrors", forbiddenErrors);
			MonitorRegistries.register("userInfoEndpoint.serverErrors", serverErrors);
		}
	}
	
	
	/**
	 * The content type of JWT-secured UserInfo responses.
	 */
	static final ContentType APPLICATION_JWT = new ContentType("application", "jwt", ContentType.Parameter.CHARSET_UTF_8);
	
	
	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;
	
	
	/**
	 * The TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;
	
	
	/**
	 * The OpenID provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The authorisation store.
	 */
	private final InspectableAuthorizationStore authzStore;
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * The advanced claims source.
	 */
	private final AdvancedClaimsSource claimsSource;
	
	
	/**
	 * The JWT facility, for JWT-secured responses.
	 */
	private final JWTFacility jwtFacility;
	
	
	/**
	 * The DPoP proof replay checker.
	 */
	private final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker;
	
	
	/**
	 * The meters.
	 */
	private final Meters meters = new Meters();
	
	
	/**
	 * The DPoP meters.
	 */
	private final DPoPMeters dPoPMeters = new DPoPMeters(MonitorRegistries.getMetricRegistry());
	
	
	/**
	 * Creates a new UserInfo request handler.
	 *
	 * @param tenantResolver       The tenant resolver. Must not be
	 *                             {@code null}.
	 * @param tlsConfig            The TLS configuration. Must not be
	 *                             {@code null}.
	 * @param opMetadataFactory    The OpenID provider metadata factory.
	 *                             Must not be {@code null}.
	 * @param authzStore           The authorisation store. Must not be
	 *                             {@code null}.
	 * @param clientRegistry       The client registry. Must not be
	 *                             {@code null}.
	 * @param claimsSource         The advanced claims source. Must not
	 *                             be {@code null}.
	 * @param jwtFacility          The JWT facility. Must not be
	 *                             {@code null}.
	 * @param dPoPSingleUseChecker The DPoP proof replay checker. Must not
	 *                             be {@code null}.
	 */
	public UserInfoRequestHandler(final TenantResolver tenantResolver,
				      final TLSConfiguration tlsConfig,
				      final ProviderMetadataFactory opMetadataFactory,
				      final InspectableAuthorizationStore authzStore,
				      final ReadOnlyClientRegistry clientRegistry,
				      final AdvancedClaimsSource claimsSource,
				      final JWTFacility jwtFacility,
				      final SingleUseChecker<DPoPProofUse> dPoPSingleUseChecker) {
		
		requestContextResolver = new RequestContextResolver(tenantResolver);
		this.tlsConfig = Objects.requireNonNull(tlsConfig);
		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);
		this.authzStore = Objects.requireNonNull(authzStore);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.claimsSource = Objects.requireNonNull(claimsSource);
		this.jwtFacility = Objects.requireNonNull(jwtFacility);
		this.dPoPSingleUseChecker = Objects.requireNonNull(dPoPSingleUseChecker);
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
	 * Returns the UserInfo endpoint meters.
	 *
	 * @return The meters.
	 */
	public Meters getMeters() {
		return meters;
	}
	
	
	/**
	 * Thrown to end the request processing with an error.
	 */
	private static class ErrorResponseException extends Exception {
		
		private static final long serialVersionUID = 1L;
		
		/** The error object. */
		private final ErrorObject errorObject;
		
		/** The {@code WWW-Authenticate} header value, {@code null} if none. */
		private final @Nullable String wwwAuthenticate;
		
		/**
		 * Each token error type builds its own WWW-Authenticate value, so there is one constructor
		 * per type.
		 */
		ErrorResponseException(final BearerTokenError error) {
			super(error.getDescription());
			errorObject = error;
			wwwAuthenticate = error.toWWWAuthenticateHeader();
		}
		
		ErrorResponseException(final DPoPTokenError error) {
			super(error.getDescription());
			errorObject = error;
			wwwAuthenticate = error.toWWWAuthenticateHeader();
		}
		
		HTTPResponse toHTTPResponse() {
			HTTPResponse httpResponse = new HTTPResponse(errorObject.getHTTPStatusCode());
			// An error may come without a challenge, in which case no WWW-Authenticate header is
			// set.
			if (wwwAuthenticate != null) {
				httpResponse.setHeader("WWW-Authenticate", wwwAuthenticate);
			}
			// Error responses are also marked not cacheable, the same as successful ones.
			httpResponse.setCacheControl("no-store");
			httpResponse.setPragma("no-cache");
			return httpResponse;
		}
	}
	
	
	/**
	 * Processes a UserInfo HTTP request (GET or POST).
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		final RequestContext requestCtx;
		try {
			// A tenant resolution failure gets its own response and is counted by none of the
			// meters.
			requestCtx = requestContextResolver.resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.USERINFO.error("[OP7401] Invalid UserInfo request: {}", e.getMessage());
			return e.toHTTPResponse();
		}
		
		try {
			HTTPResponse httpResponse = process(requestCtx);
			// Reached only when no error response was thrown. A ProviderException from the inner
			// process isn't caught here, so this method marks no meter for it.
			meters.successfulRequests.mark();
			return httpResponse;
		} catch (ErrorResponseException e) {
			// Only 403 (insufficient scope) counts as forbidden. Every other error status,
			// including 400 for a malformed header, counts as an invalid token error.
			if (e.errorObject.getHTTPStatusCode() == HTTPResponse.SC_FORBIDDEN) {
				meters.forbiddenErrors.mark();
			} else {
				meters.invalidTokenErrors.mark();
			}
			ProviderLoggers.USERINFO.info("[OP7402]{} UserInfo request denied: {} {}", LogUtils.log(requestCtx), e.errorObject.getCode(), e.getMessage());
			return e.toHTTPResponse();
		}
	}
	
	
	/**
	 * Extracts the access token from the request: from the
	 * {@code Authorization} header, else from the form-encoded body of a
	 * POST, else from the URI query if allowed.
	 */
	private static AccessToken extractAccessToken(final HTTPRequest httpRequest, final RequestContext requestCtx)
		throws ErrorResponseException {
		
		String authzHeader = httpRequest.getAuthorization();
		
		try {
			if (authzHeader != null) {
				// A case-insensitive "DPoP" prefix picks the DPoP parser. Anything else goes to
				// the Bearer parser, and a parse failure of either becomes invalid_request.
				if (authzHeader.regionMatches(true, 0, AccessTokenType.DPOP.getValue(), 0, AccessTokenType.DPOP.getValue().length())) {
					return DPoPAccessToken.parse(authzHeader);
				}
				return BearerAccessToken.parse(authzHeader);
			}
		} catch (ParseException e) {
			throw new ErrorResponseException(BearerTokenError.INVALID_REQUEST.setDescription("Invalid Authorization header"));
		}
		
		String value = null;
		
		// The body is read only for POST, so a GET body is never searched.
		if (HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
			value = MultivaluedMapUtils.getFirstValue(httpRequest.getBodyAsFormParameters(), "access_token");
		}
		
		// The query is a fallback, used only when the body gave nothing and the tenant's
		// configuration allows it.
		if (value == null && UserInfoConfiguration.from(requestCtx).allowAccessTokenInURIQuery) {
			value = MultivaluedMapUtils.getFirstValue(httpRequest.getQueryStringParameters(), "access_token");
		}
		
		// A blank value counts as a missing token.
		if (value == null || value.isBlank()) {
			throw new ErrorResponseException(BearerTokenError.MISSING_TOKEN);
		}
		
		// A token from the body or the query is always treated as Bearer, never DPoP.
		return new BearerAccessToken(value);
	}
	
	
	/**
	 * Processes the UserInfo request in the resolved request context.
	 */
	private HTTPResponse process(final RequestContext requestCtx)
		throws ErrorResponseException {
		
		final HTTPRequest httpRequest = requestCtx.getHTTPRequest();
		
		final AccessToken accessToken = extractAccessToken(httpRequest, requestCtx);
		
		// Kept so that invalid token errors answer with the scheme the client used, DPoP or
		// Bearer.
		final boolean dPoPToken = AccessTokenType.DPOP.equals(accessToken.getType());
		
		final InspectedAccessToken tokenAuthz = authzStore.inspect(accessToken, requestCtx);
		
		// An unknown token, or one lacking a subject or client ID, is rejected as invalid_token.
		if (tokenAuthz == null || tokenAuthz.getSubject() == null || tokenAuthz.getClientID() == null) {
			throw invalidToken(dPoPToken, "Invalid access token");
		}
		
		// Client certificate bound token (RFC 8705)
		if (! ClientX509CertificateBindingValidator.isValid(tokenAuthz, requestCtx.getClientX509CertificateConfirmation(), ProviderLoggers.USERINFO)) {
			throw new ErrorResponseException(BearerTokenError.INVALID_TOKEN.setDescription("Missing / invalid client X.509 certificate for x5t#S256 bound access token"));
		}
		
		// DPoP bound token (RFC 9449)
		if (tokenAuthz.getJWKThumbprintConfirmation() != null) {
			// A proof is required only when the token carries a JWK thumbprint confirmation,
			// whatever scheme it was sent under.
			verifyDPoP(accessToken, tokenAuthz, requestCtx);
		}
		
		// Checked after the bindings, so a token that fails a binding gets 401 rather than 403.
		if (tokenAuthz.getScope() == null || ! tokenAuthz.getScope().contains(OIDCScopeValue.OPENID)) {
			throw new ErrorResponseException(BearerTokenError.INSUFFICIENT_SCOPE.setDescription("Missing openid scope"));
		}
		
		final OIDCClientInformation clientInfo = clientRegistry.getClient(tokenAuthz.getClientID(), requestCtx);
		
		if (clientInfo == null) {
			throw invalidToken(dPoPToken, "Unknown client");
		}
		
		final Subject localSubject = tokenAuthz.getSubject();
		
		// The consented claim names, less those tagged for the ID token only
		final AuthorizationRecord authz = tokenAuthz.getAuthorization();
		// emptyIfNull turns a null claim set into an empty one. The copy is mutable so that "sub"
		// can be removed from it.
		Set<String> claimNames = new HashSet<>(CollectionUtils.emptyIfNull(IDTokenTaggedClaim.removeTagged(authz.getClaimNames())));
		// The subject is never requested from the claims source; it is set from the encoded
		// subject below.
		claimNames.remove("sub");
		
		// The returned sub is the local subject encoded for this client's metadata, not the stored
		// value itself.
		UserInfo userInfo = new UserInfo(SubjectCodec.encode(localSubject, clientInfo.getOIDCMetadata(), requestCtx));
		
		if (authz.getPresetUserInfoClaims() != null) {
			// Preset claims are set before the sourced ones, so a sourced claim of the same name
			// replaces the preset value.
			authz.getPresetUserInfoClaims().forEach(userInfo::setClaim);
		}
		
		// The claims source is not called when no names remain, for example when the consent
		// covers only sub.
		if (! claimNames.isEmpty()) {
			UserInfo sourced;
			try {
				sourced = claimsSource.getClaims(
					localSubject,
					claimNames,
					authz.getClaimsLocales(),
					new ClaimsRequestContext(
						clientInfo.getID(),
						() -> clientInfo,
						clientRegistry,
						ClaimsTransport.USERINFO,
						authz.getClaimsData(),
						requestCtx.getClientIPAddress(),
						accessToken,
						() -> null,
						() -> null,
						tokenAuthz.getScope(),
						requestCtx));
			} catch (Exception e) {
				// A claims source failure becomes a server error rather than an error response, so
				// it escapes the error metering in process.
				throw new ProviderException("Couldn't retrieve UserInfo claims: " + e.getMessage(), e);
			}
			
			if (sourced != null) {
				// A sub from the claims source is skipped so that it can't replace the encoded
				// subject.
				for (String name: sourced.toJSONObject().keySet()) {
					if (! "sub".equals(name)) {
						userInfo.setClaim(name, sourced.toJSONObject().get(name));
					}
				}
			}
		}
		
		// Only the released claim names are logged, not their values.
		ProviderLoggers.USERINFO.info("[OP7403]{} Released UserInfo claims {}: sub={} client_id={}",
			LogUtils.log(requestCtx), userInfo.toJSONObject().keySet(), localSubject, clientInfo.getID());
		
		HTTPResponse httpResponse = new HTTPResponse(HTTPResponse.SC_OK);
		httpResponse.setCacheControl("no-store");
		httpResponse.setPragma("no-cache");
		
		// Plain JSON is returned only when the client registered neither a signing nor an
		// encryption algorithm. Either one switches the response to a JWT.
		if (clientInfo.getOIDCMetadata().getUserInfoJWSAlg() == null && clientInfo.getOIDCMetadata().getUserInfoJWEAlg() == null) {
			httpResponse.setEntityContentType(ContentType.APPLICATION_JSON);
			httpResponse.setBody(userInfo.toJSONObject().toJSONString());
			return httpResponse;
		}
		
		// JWT-secured UserInfo response
		userInfo.setClaim("iss", requestCtx.getIssuer().getValue());
		userInfo.setClaim("aud", clientInfo.getID().getValue());
		
		final JWT jwt;
		try {
			jwt = jwtFacility.mintJWT(
				userInfo.toJWTClaimsSet(),
				UserInfoConfiguration.from(requestCtx).jwtType,
				false,
				clientInfo,
				new UserInfoAlgorithmResolver(opMetadataFactory.compose(requestCtx)),
				requestCtx);
		} catch (ClientMetadataConflictException | ParseException e) {
			// Conflicting client metadata or a claims set that fails to parse is a server error,
			// not a client error.
			throw new ProviderException("Couldn't create UserInfo JWT: " + e.getMessage(), e);
		}
		
		httpResponse.setEntityContentType(APPLICATION_JWT);
		httpResponse.setBody(jwt.serialize());
		return httpResponse;
	}
	
	
	/**
	 * Returns an invalid token error for the token type.
	 */
	private static ErrorResponseException invalidToken(final boolean dPoPToken, final String description) {
		
		if (dPoPToken) {
			// A DPoP error also lists the accepted JWS algorithms for proofs.
			return new ErrorResponseException(DPoPTokenError.INVALID_TOKEN.setDescription(description).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		}
		return new ErrorResponseException(BearerTokenError.INVALID_TOKEN.setDescription(description));
	}
	
	
	/**
	 * Verifies the DPoP proof of a DPoP-bound access token.
	 */
	private void verifyDPoP(final AccessToken accessToken,
				final AccessTokenAuthorization tokenAuthz,
				final RequestContext requestCtx)
		throws ErrorResponseException {
		
		final SignedJWT dPoP;
		try {
			dPoP = requestCtx.getHTTPRequest().getPoPWithException();
		} catch (ParseException e) {
			// A DPoP header that can't be parsed as a signed JWT is rejected as an invalid proof,
			// not as an invalid token.
			throw new ErrorResponseException(DPoPTokenError.INVALID_DPOP_PROOF.setDescription("Invalid JWT").setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		}
		
		if (dPoP == null) {
			// Reached only for a DPoP-bound token, so a missing proof is an error here.
			throw new ErrorResponseException(DPoPTokenError.INVALID_DPOP_PROOF.setDescription("Missing required DPoP proof").setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		}
		
		DPoPConfiguration dPoPConfig = DPoPConfiguration.from(requestCtx);
		
		DPoPProtectedResourceRequestVerifier verifier = new DPoPProtectedResourceRequestVerifier(
			ProviderSpec.DPOP_JWS_ALGS,
			dPoPConfig.proofMaxClockSkew,
			dPoPConfig.proofMaxAge,
			dPoPSingleUseChecker);
		
		// The issuer passed to the verifier combines the client ID with the tenant ID.
		DPoPIssuer dPoPIssuer = DPoPUtils.createTenantAwareDPoPIssuer(tokenAuthz.getClientID(), requestCtx.getTenantID());
		
		// Metered before verification, so the iat of proofs that are later rejected is recorded
		// too.
		dPoPMeters.meterIAT(dPoP, dPoPConfig.proofMaxClockSkew, dPoPConfig.proofMaxAge, Instant.now());
		
		try {
			// htm is the actual request method. htu is the UserInfo endpoint URI resolved from the
			// issuer, not the URL the request arrived on.
			verifier.verify(
				requestCtx.getHTTPRequest().getMethod().name(),
				new DefaultEndpointResolver().resolveUserInfoEndpointURI(requestCtx.getIssuer()),
				dPoPIssuer,
				dPoP,
				new DPoPAccessToken(accessToken.getValue()),
				tokenAuthz.getJWKThumbprintConfirmation(),
				null);
		} catch (InvalidDPoPProofException e) {
			// Every rejected proof is passed to the meter, which decides whether to count it.
			dPoPMeters.meterRejectedReplay(e);
			throw new ErrorResponseException(DPoPTokenError.INVALID_DPOP_PROOF.setDescription(e.getMessage()).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		} catch (AccessTokenValidationException e) {
			throw new ErrorResponseException(DPoPTokenError.INVALID_TOKEN.setDescription(e.getMessage()).setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS));
		} catch (JOSEException e) {
			// A JOSE failure during verification is treated as a server error.
			throw new ProviderException(e.getMessage(), e);
		}
	}
}
