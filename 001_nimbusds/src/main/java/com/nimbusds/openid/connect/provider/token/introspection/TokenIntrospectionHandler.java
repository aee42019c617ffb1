package com.nimbusds.openid.connect.provider.token.introspection;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.InspectedAccessToken;
import com.nimbusds.authzstore.codecs.crypto.ConfiguredJWTSigner;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.AbstractTokenHandler;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token introspection endpoint handler (RFC 7662). The caller is an
 * authenticated client; the {@code token} is looked up as an access token
 * in the authorisation store, else as a refresh token. The response is plain
 * JSON, or a signed JWT (RFC 9701) if the caller accepts one or the
 * configuration says so.
 */
@ThreadSafe
public class TokenIntrospectionHandler extends AbstractTokenHandler {
	
	
	/**
	 * The authorisation store.
	 */
	private final InspectableAuthorizationStore authzStore;
	
	
	/**
	 * Creates a new token introspection handler.
	 *
	 * @param tenantResolver      The tenant resolver. Must not be
	 *                            {@code null}.
	 * @param clientAuthenticator The client authenticator. Must not be
	 *                            {@code null}.
	 * @param tlsConfig           The TLS configuration. Must not be
	 *                            {@code null}.
	 * @param clientReg           The client registry. Must not be
	 *                            {@code null}.
	 * @param claimsSource        The advanced claims source. Must not be
	 *                            {@code null}.
	 * @param authzStore          The authorisation store. Must not be
	 *                            {@code null}.
	 */
	public TokenIntrospectionHandler(final TenantResolver tenantResolver,
					 final ClientAuthenticator clientAuthenticator,
					 final TLSConfiguration tlsConfig,
					 final ExtendedReadOnlyClientRegistry clientReg,
					 final AdvancedClaimsSource claimsSource,
					 final InspectableAuthorizationStore authzStore) {
		
		// Only authenticated clients may introspect
		super(tenantResolver, clientAuthenticator, false, false, tlsConfig, clientReg, claimsSource, authzStore);
		// The store is also passed to the base class; this field keeps the inspectable type for
		// the lookups.
		this.authzStore = authzStore;
	}
	
	
	@Override
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		final RequestContext requestCtx;
		try {
			// The tenant is resolved before anything is parsed. On failure the exception's own
			// HTTP response is returned.
			requestCtx = getRequestContextResolver().resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.TOKEN_INTROSPECTION.error("[OP6500] Invalid token introspection request: {}", e.getMessage());
			return e.toHTTPResponse();
		}
		
		final Map<String, List<String>> params;
		final ClientAuthentication clientAuth;
		try {
			// A malformed body or client authentication both give invalid_request.
			params = httpRequest.getBodyAsFormParameters();
			clientAuth = ClientAuthentication.parse(httpRequest);
		} catch (ParseException e) {
			ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6501]{} Invalid token introspection request: {}", LogUtils.log(requestCtx), e.getMessage());
			return new TokenErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": " + e.getMessage())).toHTTPResponse();
		}
		
		final String tokenValue = MultivaluedMapUtils.getFirstValue(params, "token");
		
		// A blank token is treated the same as a missing one.
		if (tokenValue == null || tokenValue.isBlank()) {
			ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6501]{} Invalid token introspection request: Missing token", LogUtils.log(requestCtx));
			return new TokenErrorResponse(OAuth2Error.INVALID_REQUEST.appendDescription(": Missing token parameter")).toHTTPResponse();
		}
		
		// The plain client_id parameter is used only when no client authentication was parsed; see
		// the supplier below.
		final ClientID plainClientID = MultivaluedMapUtils.getFirstValue(params, "client_id") != null ?
			new ClientID(MultivaluedMapUtils.getFirstValue(params, "client_id")) : null;
		
		final ClientDetails clientDetails;
		try {
			clientDetails = getClientResolver().resolve(
				() -> clientAuth != null ? clientAuth.getClientID() : plainClientID,
				clientAuth,
				new RandomClientAuthenticationID(),
				requestCtx,
				ProviderLoggers.TOKEN_INTROSPECTION);
		} catch (SanitizedInvalidClientException e) {
			// Only the sanitised error object reaches the caller.
			return new TokenErrorResponse(e.getErrorObject()).toHTTPResponse();
		}
		
		// The assertion is checked only when assertions are enabled. Otherwise a null info throws
		// on the next line.
		assert clientDetails.getInfo() != null;
		final ClientID callerID = clientDetails.getInfo().getID();
		
		// The value is tried as an access token first. The refresh token lookup runs only when
		// that finds nothing, so a value matching both is reported as an access token.
		final InspectedAccessToken accessToken = authzStore.inspect(new TypelessAccessToken(tokenValue), requestCtx);
		
		// For a refresh token accessToken stays null, so the response has no exp, cnf or
		// token_type.
		final AuthorizationRecord authz = accessToken != null ? accessToken.getAuthorization() : authzStore.inspect(new RefreshToken(tokenValue), requestCtx);
		
		final TokenEndpointConfiguration.Introspection config = TokenEndpointConfiguration.from(requestCtx).introspection;
		
		// The subject is resolved only for a found authorisation. A pairwise subject whose client
		// is gone resolves to null, and the token is reported inactive.
		final TokenIntrospectionSuccessResponse response = toResponse(authz != null ? tokenSubject(authz, requestCtx) : null, authz, accessToken, callerID, config.pruneAudience);
		
		ProviderLoggers.TOKEN_INTROSPECTION.info("[OP6502]{} Introspected token: active={} caller_client_id={} token={}...",
			LogUtils.log(requestCtx), response.indicatesSuccess() && Boolean.TRUE.equals(response.toJSONObject().get("active")),
			callerID, LogSanitizer.sanitize(tokenValue, 8));
		
		// The configuration forcing a JWT takes precedence over the Accept header. The JWT is
		// addressed to the caller, and the current content type is checked before the legacy one.
		if (config.alwaysRespondWithJWT || JWTResponseUtils.matchesAcceptHeader(JWTResponseUtils.CONTENT_TYPE, httpRequest)) {
			return JWTResponseUtils.toHTTPResponseWithJWT(requestCtx.getIssuer(), new Audience(callerID), response, config.jwtType, new ConfiguredJWTSigner(requestCtx));
		}
		
		if (JWTResponseUtils.matchesAcceptHeader(JWTResponseUtils.CONTENT_TYPE_LEGACY, httpRequest)) {
			return JWTResponseUtils.toLegacyHTTPResponseWithJWT(requestCtx.getIssuer(), new Audience(callerID), response, config.jwtType, new ConfiguredJWTSigner(requestCtx));
		}
		
		// The plain JSON response is marked no-store.
		HTTPResponse httpResponse = response.toHTTPResponse();
		httpResponse.setCacheControl("no-store");
		return httpResponse;
	}
	
	
	/**
	 * Returns the subject of a token of the specified authorisation: the
	 * pairwise subject for its client if the access token subject type
	 * is pairwise, else the local subject.
	 *
	 * @param authz     The authorisation. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject, {@code null} if pairwise and the client is
	 *         no longer registered.
	 */
	private @Nullable Subject tokenSubject(final AuthorizationRecord authz, final TenantContext tenantCtx) {
		
		// Any subject type other than pairwise, including null, gives the local subject.
		if (! SubjectType.PAIRWISE.equals(authz.getAccessTokenSubjectType())) {
			return authz.getSubject();
		}
		
		// A pairwise subject needs the client's metadata; a deleted client yields null.
		OIDCClientInformation clientInfo = getClientRegistry().getClient(authz.getClientID(), tenantCtx);
		return clientInfo != null ? SubjectCodec.encode(authz.getSubject(), clientInfo.getOIDCMetadata(), tenantCtx) : null;
	}
	
	
	/**
	 * Composes the introspection response for the specified access or
	 * refresh token authorisation.
	 *
	 * @param subject       The token subject, {@code null} if the token
	 *                      is invalid or expired.
	 * @param tokenAuthz    The token authorisation, {@code null} if the
	 *                      token is invalid or expired.
	 * @param accessToken   The inspected access token, {@code null} for
	 *                      a refresh token.
	 * @param callerID      The client ID of the caller.
	 * @param pruneAudience {@code true} to list only the caller in the
	 *                      {@code aud} when it is one of the audience
	 *                      values.
	 *
	 * @return The introspection response.
	 */
	static TokenIntrospectionSuccessResponse toResponse(final @Nullable Subject subject,
							    final @Nullable AuthorizationRecord tokenAuthz,
							    final @Nullable InspectedAccessToken accessToken,
							    final ClientID callerID,
							    final boolean pruneAudience) {
		
		// An unknown token and an unresolvable subject both give active=false only, and nothing
		// else is disclosed.
		if (subject == null || tokenAuthz == null) {
			return new TokenIntrospectionSuccessResponse.Builder(false).build();
		}
		
		TokenIntrospectionSuccessResponse.Builder builder = new TokenIntrospectionSuccessResponse.Builder(true);
		
		builder.parameter("sub", subject.getValue());
		
		if (tokenAuthz.getClientID() != null) {
			builder.parameter("client_id", tokenAuthz.getClientID().getValue());
		}
		if (tokenAuthz.getScope() != null) {
			builder.parameter("scope", tokenAuthz.getScope().toString());
		}
		if (accessToken != null) {
			// Given in epoch seconds with the fraction dropped, and only for access tokens.
			builder.parameter("exp", accessToken.getExpirationTime().getEpochSecond());
		}
		if (tokenAuthz.getAudienceList() != null && ! tokenAuthz.getAudienceList().isEmpty()) {
			List<String> aud = Audience.toStringList(tokenAuthz.getAudienceList());
			// Pruning applies only when the caller is listed. For example, aud [A, B, caller]
			// becomes [caller], while [A, B] stays as is.
			if (pruneAudience && aud.contains(callerID.getValue())) {
				aud = List.of(callerID.getValue());
			}
			builder.parameter("aud", aud);
		}
		
		// Both x5t#S256 and jkt may appear; cnf is added only when at least one is set.
		JSONObject cnf = new JSONObject();
		if (accessToken != null && accessToken.getClientCertificateConfirmation() != null) {
			cnf.put("x5t#S256", accessToken.getClientCertificateConfirmation().getValue().toString());
		}
		// A JWK thumbprint makes the type DPoP even when a certificate is bound too. Any other
		// access token is Bearer, and refresh tokens get no type.
		if (accessToken != null && accessToken.getJWKThumbprintConfirmation() != null) {
			cnf.put("jkt", accessToken.getJWKThumbprintConfirmation().getValue().toString());
			builder.parameter("token_type", "DPoP");
		} else if (accessToken != null) {
			builder.parameter("token_type", "Bearer");
		}
		if (! cnf.isEmpty()) {
			builder.parameter("cnf", cnf);
		}
		
		if (tokenAuthz.getData() != null) {
			builder.parameter("dat", tokenAuthz.getData());
		}
		
		return builder.build();
	}
}
