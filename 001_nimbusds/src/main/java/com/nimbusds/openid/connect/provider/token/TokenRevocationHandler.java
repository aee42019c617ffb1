/*
 * Handles token revocation requests by resolving the tenant, parsing the request, authenticating
 * the client, then revoking the presented token and turning each outcome into an HTTP response.
 * Access and refresh tokens are revoked through the authorization store inherited from the base
 * handler, while device secrets end a subject session in the session store held here. A token of
 * unknown type is tried as a refresh token, then as an access token, then as a device secret.
 * Outcomes are counted in the meters and logged, and a token that matches nothing still gets a 200
 * response.
 */
package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Token;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.GenericEndpointResolver;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.EndpointResolver;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.nativesso.DeviceSecretToken;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token revocation handler.
 */
@ThreadSafe
public class TokenRevocationHandler extends AbstractTokenHandler {

	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * Meters for collecting statistics.
	 */
	private final TokenRevocationMeters meters = new TokenRevocationMeters();
	
	
	/**
	 * Creates an endpoint resolver for the token revocation endpoint.
	 *
	 * @param endpointResolver The endpoint resolver. Must not be
	 *                         {@code null}.
	 *
	 * @return The generic endpoint resolver.
	 */
	public static GenericEndpointResolver createSpecificEndpointResolver(final EndpointResolver endpointResolver) {

		// The revocation endpoint URI is the one checked during client authentication, and the
		// token endpoint URI is added as an extra accepted audience for JWT client authentication,
		// so a client assertion addressed to the token endpoint is accepted here as well.
		return new GenericEndpointResolver() {
			
			@Override
			public URI resolveEndpointURI(final Issuer issuer) {
				return endpointResolver.resolveRevocationEndpointURI(issuer);
			}
			
			@Override
			public Set<URI> resolveExtraAudienceURIsForJWTAuth(final Issuer issuer) {
				return Collections.singleton(endpointResolver.resolveTokenEndpointURI(issuer));
			}
		};
	}
	
	
	/**
	 * Creates a new token revocation handler.
	 *
	 * @param tenantResolver  Resolver for multiple identity tenants. Must
	 *                        not be {@code null}.
	 * @param clientAuth      The OpenID Connect client authenticator.
	 *                        Must not be {@code null}.
	 * @param tlsConfig       The TLS configuration.
	 * @param clientReg       The client registry. Must not be
	 *                        {@code null}.
	 * @param claimsSource    Source of advanced user claims. Must not be
	 *                        {@code null}.
	 * @param authzStore      The authorisation store. Must not be
	 *                        {@code null}
	 * @param sessionStore    The subject session store. Must not be
	 *                        {@code null}.
	 */
	public TokenRevocationHandler(final TenantResolver tenantResolver,
				      final ClientAuthenticator clientAuth,
				      final TLSConfiguration tlsConfig,
				      final ExtendedReadOnlyClientRegistry clientReg,
				      final AdvancedClaimsSource claimsSource,
				      final AuthorizationStore authzStore,
				      final SubjectSessionStore sessionStore) {
		
		super(tenantResolver, clientAuth, true, false, tlsConfig, clientReg, claimsSource, authzStore);
		// Fails fast with a NullPointerException if no session store is given, because device
		// secret revocation needs it.
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}
	
	
	/**
	 * Processes the HTTP request from the token revocation endpoint.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The HTTP response.
	 */
	@Override
	public HTTPResponse process(final HTTPRequest httpRequest) {

		RequestContext requestCtx;
		
		try {
			// The tenant is resolved first so that every later log line and store call can carry
			// the tenant context. An unavailable tenant gets the response built by the exception
			// itself.
			requestCtx = getRequestContextResolver().resolve(httpRequest);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6417] Invalid token revocation request: {}", e.getMessage());
			meters.invalidRequests.mark();
			return e.toHTTPResponse();
		}

		TokenRevocationRequest revocationRequest;

		try {
			// A malformed request is answered with 400 invalid_request, and the parse message is
			// added to the error description.
			revocationRequest = TokenRevocationRequest.parse(httpRequest);
		} catch (ParseException e) {
			return toHTTP400Response(e, requestCtx);
		}

		// A fresh random ID for each request, logged with client authentication failures so the
		// log lines of one authentication attempt can be matched.
		ClientAuthenticationID clientAuthID = new RandomClientAuthenticationID();
		
		try {
			// Authenticates the client or identifies the public client. An invalid client gets the
			// sanitized error object as a token error response, and any other failure becomes a
			// bare 500.
			getClientResolver().resolve(
				new TokenRevocationClientIDResolver(revocationRequest),
				revocationRequest.getClientAuthenticationCandidates(), clientAuthID, requestCtx, ProviderLoggers.TOKEN_REVOCATION);
			
		} catch (SanitizedInvalidClientException e) {
			meters.invalidClientErrors.mark();
			return new TokenErrorResponse(e.getErrorObject()).toHTTPResponse();
		} catch (Exception e) {
			meters.serverErrors.mark();
			ClientAuthentication auth = revocationRequest.getClientAuthentication();
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6411]{} Client authentication error: {}: client_id={} method={} client_auth_id={}",
				LogUtils.log(requestCtx), e.getMessage(), auth != null ? auth.getClientID() : "", auth != null ? auth.getMethod() : "", clientAuthID, e);
			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}
		
		// Process token
		try {
			// An UnsupportedOperationException from revocation is reported to the client as 400
			// invalid_request. Any other exception is a 500.
			process(revocationRequest, requestCtx);
			
		} catch (UnsupportedOperationException e) {

			return toHTTP400Response(e, requestCtx);

		} catch (Exception e) {

			meters.serverErrors.mark();
			ProviderLoggers.TOKEN_REVOCATION.error("[OP6414]{} Token revocation error: {}", LogUtils.log(requestCtx), e.getMessage(), e);
			return new HTTPResponse(HTTPResponse.SC_SERVER_ERROR);
		}

		// A 200 (OK) response is sent whether or not the token was found
		return new HTTPResponse(HTTPResponse.SC_OK);
	}
	
	
	/**
	 * Marks an invalid request and logs at info level with suppliers, so the tenant is only
	 * formatted when info is enabled. It returns invalid_request with ": " and the exception
	 * message appended, e.g. message "Missing token" gives a description ending in ": Missing
	 * token".
	 */
	private HTTPResponse toHTTP400Response(final Exception e, final TenantContext tenantCtx) {
		
		meters.invalidRequests.mark();
		ProviderLoggers.TOKEN_REVOCATION.info("[OP6410]{} Invalid token revocation request: {}", () -> LogUtils.log(tenantCtx), e::getMessage);
		return OAuth2Error.INVALID_REQUEST
			.appendDescription(": " + e.getMessage())
			.toHTTPResponse();
	}
	
	
	/**
	 * Processes the parsed token revocation request.
	 *
	 * @param revocationRequest The parsed token revocation request.
	 *                          Must not be {@code null}.
	 * @param tenantCtx         The current tenant context.
	 */
	public void process(final TokenRevocationRequest revocationRequest, final TenantContext tenantCtx) {
		
		ClientID clientID;

		// An authenticated client's ID takes precedence; otherwise the client_id parameter sent by
		// a public client is used.
		if (revocationRequest.getClientAuthentication() != null) {

			clientID = revocationRequest.getClientAuthentication().getClientID();

		} else {

			clientID = revocationRequest.getClientID();
		}

		Token token = revocationRequest.getToken();

		// The custom token_only parameter decides whether revoking a refresh token leaves the rest
		// of the authorisation in place.
		final boolean revokeTokenOnly = parseRevokeTokenOnly(revocationRequest.getCustomParameters());

		// A null record means the authorization store revoked nothing. A non-null record whose
		// get() is null means something was revoked but without record details to log.
		OptionalAuthorizationRecord optAuthzRecord = null;
		SubjectSession nativeSession = null;
		String tokenType;

		if (token instanceof AccessToken) {
			optAuthzRecord = getAuthorizationStore().revoke(clientID, (AccessToken)token, tenantCtx);
			tokenType = "access";
		} else if (token instanceof RefreshToken) {
			if (revokeTokenOnly) {
				optAuthzRecord = revokeRefreshTokenOnly((RefreshToken)token, tenantCtx);
			} else {
				optAuthzRecord = getAuthorizationStore().revoke(clientID, (RefreshToken) token, tenantCtx);
			}
			tokenType = "refresh";
		} else if (token instanceof DeviceSecretToken) {
			// The device secret value is used as a session ID. The session is ended in the NCG
			// context first, and in the NIA context only if that ended nothing.
			nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NCG, tenantCtx);
			if (nativeSession == null) {
				nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NIA, tenantCtx);
			}
			tokenType = "device_secret";
		} else {
			// Typeless token, try refresh first
			if (revokeTokenOnly) {
				optAuthzRecord = revokeRefreshTokenOnly(new RefreshToken(token.getValue()), tenantCtx);
			} else {
				optAuthzRecord = getAuthorizationStore().revoke(
					clientID,
					new RefreshToken(token.getValue()),
					tenantCtx);
			}
			tokenType = "refresh";
			
			// tokenType is overwritten at each fallback, so after a successful revocation it names
			// the kind of token that matched.
			if (optAuthzRecord == null) {
				// Not a valid refresh token, try access
				optAuthzRecord = getAuthorizationStore().revoke(
					clientID,
					new TypelessAccessToken(token.getValue()),
					tenantCtx);
				tokenType = "access";
			}
			
			if (optAuthzRecord == null) {
				// Not a valid access token either, try device secret
				nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NCG, tenantCtx);
				if (nativeSession == null) {
					nativeSession = sessionStore.end(new SID(token.getValue()), SessionContext.NIA, tenantCtx);
				}
				tokenType = "device_secret";
			}
		}

		// A shortened, sanitized form of the token (limit 30) is all that reaches the logs, never
		// the full value.
		String tokenExtract = LogSanitizer.sanitize(token, 30);
		
		if (optAuthzRecord != null) {

			meters.successfulRequests.mark();

			// Three log forms are used: one without subject details when the store returned no
			// record, one for a token-only refresh revocation, and one for a full authorisation
			// revocation.
			if (optAuthzRecord.get() == null) {
				ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked authorization by {} token: token={}...",
					LogUtils.log(tenantCtx), tokenType, tokenExtract);
			} else if ("refresh".equals(tokenType) &&
				revokeTokenOnly) {
				ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked refresh token only: sub={} client_id={} token={}...",
					LogUtils.log(tenantCtx),
					optAuthzRecord.get().getSubject(), LogSanitizer.sanitize(optAuthzRecord.get().getClientID()), tokenExtract);
			} else {
				ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked authorization by {} token: sub={} client_id={} token={}...",
					LogUtils.log(tenantCtx),
					tokenType, optAuthzRecord.get().getSubject(), LogSanitizer.sanitize(optAuthzRecord.get().getClientID()), tokenExtract);
			}

		} else if (nativeSession != null) {

			meters.successfulRequests.mark();

			ProviderLoggers.TOKEN_REVOCATION.info("[OP6415]{} Revoked subject session by {}: sub={} sid_key={}",
				LogUtils.log(tenantCtx),
				tokenType, nativeSession.getSubject(), SIDGenerator.extractSIDKey(new SID(token.getValue())));

		} else {

			// A token that matched nothing is only counted and logged here. The caller still
			// answers 200.
			meters.invalidTokens.mark();
			ProviderLoggers.TOKEN_REVOCATION.info("[OP6416]{} Invalid token: token={}...",
				LogUtils.log(tenantCtx), tokenExtract);
		}
	}
	
	
	/**
	 * Only the first token_only value counts, and Boolean.parseBoolean is true only for "true" in
	 * any case. An absent parameter, "1" or "yes" gives false, and
	 * token_only=false&token_only=true also gives false.
	 */
	static boolean parseRevokeTokenOnly(final Map<String,List<String>> customParams) {

		String tokenOnly = MultivaluedMapUtils.getFirstValue(customParams, "token_only");

		return Boolean.parseBoolean(tokenOnly);
	}
	
	
	/**
	 * Wraps the store's result so callers handle it the same way as the other revoke calls. It
	 * returns null when the store found no matching refresh token.
	 */
	private @Nullable OptionalAuthorizationRecord revokeRefreshTokenOnly(final RefreshToken token, final TenantContext tenantCtx) {
		
		AuthorizationRecord authzRec = getAuthorizationStore().revokeRefreshTokenOnly(token, tenantCtx);
		
		if (authzRec == null) {
			return null;
		}
		
		return new OptionalAuthorizationRecord(authzRec);
	}
}
