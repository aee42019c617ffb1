/*
 * Handles CIBA backchannel authentication requests in two stages. The HTTP-level process resolves
 * the tenant request context, checks that CIBA is enabled and parses the request, then hands the
 * parsed request and context to the object-level process; parse failures and unexpected exceptions
 * become error or 500 responses. The object-level process authenticates the client, checks its
 * grant type and signing requirement, verifies and merges a signed request, and checks the hint
 * type against tenant configuration and the client's own metadata. It then resolves the subject
 * from the hint, validates binding_message and user_code, filters the scope and fixes the
 * lifetime, builds an auth_req_id and a signed callback token, passes everything to the requests
 * sink, and returns an acknowledgement. The only state shared between calls is the final
 * collaborators set in the constructor and the meters.
 */
package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.codecs.GenericCode;
import com.nimbusds.authzstore.codecs.InvalidGenericCodeException;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.ciba.AuthRequestID;
import com.nimbusds.oauth2.sdk.ciba.CIBAError;
import com.nimbusds.oauth2.sdk.ciba.CIBAErrorResponse;
import com.nimbusds.oauth2.sdk.ciba.CIBAHintType;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.ciba.CIBARequestAcknowledgement;
import com.nimbusds.oauth2.sdk.ciba.CIBAResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.util.ScopeUtils;
import com.nimbusds.openid.connect.provider.ciba.CIBAConfiguration;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.clientauth.RandomClientAuthenticationID;
import com.nimbusds.openid.connect.provider.clientauth.SanitizedInvalidClientException;
import com.nimbusds.openid.connect.provider.common.JSONQuery;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenHintValidator;
import com.nimbusds.openid.connect.provider.jwt.ClientMetadataConflictException;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.subjects.LoginHintResolveException;
import com.nimbusds.openid.connect.provider.spi.subjects.LoginHintResolver;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenGenerator;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenStore;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * CIBA initial request processor.
 */
@ThreadSafe
public class InitialCIBARequestProcessor {
	
	
	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;
	
	
	/**
	 * The OAuth 2.0 client resolver.
	 */
	private final ClientResolver clientResolver;
	
	
	/**
	 * The TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;
	
	
	/**
	 * The signed JWT request verifier.
	 */
	private final SignedCIBARequestVerifier signedCIBARequestVerifier;
	
	
	/**
	 * The login hint token (issued by the native app) store.
	 */
	private final LoginHintTokenStore loginHintTokenStore;
	
	
	/**
	 * The ID token hint validator.
	 */
	private final IDTokenHintValidator idTokenHintValidator;
	
	
	/**
	 * The login hint resolver, {@code null} if none is loaded.
	 */
	private final @Nullable LoginHintResolver loginHintResolver;
	
	
	/**
	 * The validated CIBA requests sink.
	 */
	private final ValidatedCIBARequestSink requestsSink;
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * The subject session store.
	 */
	private final SubjectSessionStore sessionStore;
	

	/**
	 * The CIBA endpoint meters.
	 */
	private final CIBAEndpointMeters meters = new CIBAEndpointMeters();
	
	
	/**
	 * Creates a new CIBA initial request processor.
	 *
	 * @param requestContextResolver The request context resolver.
	 * @param clientReg              The OAuth 2.0 client registry.
	 * @param clientAuthenticator    The client authenticator.
	 * @param tlsConfig              The TLS configuration.
	 * @param loginHintTokenStore    The login hint token store.
	 * @param idTokenHintValidator   The ID token hint validator.
	 * @param initCtx                The initialisation context.
	 * @param requestsSink           The CIBA requests sink.
	 * @param authzStore             The authorisation store.
	 * @param sessionStore           The subject session store.
	 */
	public InitialCIBARequestProcessor(final RequestContextResolver requestContextResolver,
					   final ReadOnlyClientRegistry clientReg,
					   final ClientAuthenticator clientAuthenticator,
					   final TLSConfiguration tlsConfig,
					   final LoginHintTokenStore loginHintTokenStore,
					   final IDTokenHintValidator idTokenHintValidator,
					   final InitContext initCtx,
					   final ValidatedCIBARequestSink requestsSink,
					   final AuthorizationStore authzStore,
					   final SubjectSessionStore sessionStore) {
	
		this.requestContextResolver = Objects.requireNonNull(requestContextResolver);
		
		// The resolver is built here from the registry and the authenticator rather than passed
		// in; the null and the two false arguments are interpreted by ClientResolver.
		this.clientResolver = new ClientResolver(clientReg,null, clientAuthenticator, false, false);
		
		this.tlsConfig = Objects.requireNonNull(tlsConfig);
		
		// The verifier receives the authenticator's remote client JWK set source, so signed
		// requests are checked against the same source of client keys that client authentication
		// uses.
		this.signedCIBARequestVerifier = new SignedCIBARequestVerifier(clientAuthenticator.getRemoteClientJWKSetSource());
		
		this.loginHintTokenStore = Objects.requireNonNull(loginHintTokenStore);
		
		this.idTokenHintValidator = Objects.requireNonNull(idTokenHintValidator);
		
		// This may yield null. In that case the login_hint branch of process answers with an
		// unsupported hint type error rather than throwing.
		this.loginHintResolver = ExtendedServiceLoaderUtility.loadSingleEnabled(LoginHintResolver.class, initCtx, "OP6740");
		
		this.requestsSink = Objects.requireNonNull(requestsSink);
		
		this.authzStore = Objects.requireNonNull(authzStore);
		
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}
	
	
	/**
	 * Gets the TLS configuration.
	 *
	 * @return The value.
	 */
	public TLSConfiguration getTLSConfiguration() {
		return tlsConfig;
	}
	
	
	/**
	 * Processes an HTTP request for the CIBA endpoint.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The CIBA response to send back to the client.
	 */
	public HTTPResponse process(final HTTPRequest httpRequest) {
		
		final RequestContext requestCtx;
		
		try {
			// The context must be resolved first because the CIBA configuration, the logging and
			// every later store lookup are tenant specific.
			requestCtx = requestContextResolver.resolve(httpRequest);
			
		} catch (TenantUnavailableException e) {
			
			ProviderLoggers.CIBA.error("[OP6700] Invalid request: {}", e.getMessage());
			meters.invalidRequests.mark();
			// The tenant exception builds its own HTTP response, so this path never produces a
			// CIBA error body.
			return e.toHTTPResponse();
		}
		
		
		// CIBA can be disabled in the configuration
		if (! CIBAConfiguration.from(requestCtx).enable) {
			// A disabled tenant counts as an invalid request and gets a plain OAuth
			// invalid_request, not a CIBA error response.
			meters.invalidRequests.mark();
			return OAuth2Error.INVALID_REQUEST.setDescription("CIBA disabled").toHTTPResponse();
		}
		
		CIBARequest cibaRequest;
		
		try {
			cibaRequest = CIBARequest.parse(httpRequest);
			
		} catch (ParseException e) {
			
			ProviderLoggers.CIBA.info("[OP6700]{} Invalid request: {}", () -> LogUtils.log(requestCtx), e::getMessage);
			
			// A parse exception may carry no error object, so this falls back to invalid_request;
			// meterError and the response then always receive a non-null object.
			ErrorObject errorObject = e.getErrorObject();
			if (errorObject == null) {
				errorObject = OAuth2Error.INVALID_REQUEST;
			}
			meters.meterError(errorObject);
			return new CIBAErrorResponse(errorObject).toHTTPResponse();
			
		} catch (Exception e) {
			
			ProviderLoggers.CIBA.error("[OP6701]{} Internal request parse error: {}", () -> LogUtils.log(requestCtx), e::getMessage);
			
			meters.invalidRequests.mark();
			
			// Unexpected parse failures return a bare 500 with no body and are counted as invalid
			// requests, not as server errors.
			return new HTTPResponse(500);
		}
		
		// Process the CIBA request
		
		CIBAResponse cibaResponse;
		
		try {
			cibaResponse = process(cibaRequest, requestCtx);
			
		} catch (Exception e) {
			
			// Any exception escaping the inner process ends here, including the ProviderException
			// thrown for JOSE failures or an undecodable auth_req_id, and is counted as a server
			// error.
			meters.serverErrors.mark();
			
			final ClientAuthentication auth = cibaRequest.getClientAuthentication();
			
			ProviderLoggers.CIBA.error("[OP6702]{} Internal request processing error: client_id={} auth={} msg={}",
					LogUtils.log(requestCtx), LogSanitizer.sanitize(auth.getClientID()), auth.getMethod(), e.getMessage(), e);
			return new HTTPResponse(500);
		}
		
		// Every response from the inner process, whether acknowledgement or error, is passed to
		// the meters before the error logging.
		meters.meter(cibaResponse);
		
		if (! cibaResponse.indicatesSuccess()) {
			// The suppliers defer sanitising and error extraction until the info level is actually
			// enabled.
			ProviderLoggers.CIBA.info("[OP6704]{} Error response: client_id={} code={} desc={}",
					() -> LogUtils.log(requestCtx),
					() -> LogSanitizer.sanitize(cibaRequest.getClientAuthentication().getClientID()),
					() -> cibaResponse.toErrorResponse().getErrorObject().getCode(),
					() -> cibaResponse.toErrorResponse().getErrorObject().getDescription());
		}
		
		return cibaResponse.toHTTPResponse();
	}
	
	
	/**
	 * Processes a CIBA request.
	 *
	 * @param request    The CIBA request. Must not be {@code null}.
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The CIBA response to send back to the client.
	 */
	public CIBAResponse process(final CIBARequest request,
				    final RequestContext requestCtx) {
		
		// One random ID is created per request and passed to both client resolution and signed
		// request verification, which links their logging and checks for this request.
		final ClientAuthenticationID clientAuthID = new RandomClientAuthenticationID();
		
		final ClientDetails clientDetails;
		
		try {
			clientDetails = clientResolver.resolve(() -> request.getClientAuthentication().getClientID(),
			request.getClientAuthentication(), clientAuthID, requestCtx, ProviderLoggers.CIBA);
			
		} catch (SanitizedInvalidClientException e) {
			// Failed client authentication or resolution is returned with the exception's already
			// sanitised error object; nothing else about the failure reaches the client.
			return new CIBAErrorResponse(e.getErrorObject());
		}
		
		// These assertions run only when assertions are enabled. The code below dereferences
		// getInfo without a null check, so it relies on the resolver returning a confidential
		// client with registration info.
		assert ClientType.CONFIDENTIAL.equals(clientDetails.getType());
		assert clientDetails.getInfo() != null;
		
		// Check CIBA grant type is allowed for client
		if (! clientDetails.getInfo().getMetadata().getGrantTypes().contains(GrantType.CIBA)) {
			return new CIBAErrorResponse(OAuth2Error.UNAUTHORIZED_CLIENT
				.setDescription("The client is not registered to use grant type " + GrantType.CIBA));
		}
		
		// If signed request is required assure that
		if (clientDetails.getInfo().getMetadata().getBackChannelAuthRequestJWSAlg() != null
			&& request.getRequestJWT() == null) {
			// A client that registered a backchannel request signing algorithm must send a request
			// JWT. For example, an RS256 registration with a plain form request yields "The CIBA
			// requests for the client must be RS256 signed".
			return new CIBAErrorResponse(OAuth2Error.INVALID_REQUEST
				.setDescription("The CIBA requests for the client must be " + clientDetails.getInfo().getMetadata().getBackChannelAuthRequestJWSAlg() + " signed"));
		}
		
		// Process signed request
		final CIBARequest finalCIBARequest;
		
		if (request.getRequestJWT() != null) {
			
			final JWTClaimsSet requestClaims;
			
			try {
				// Invalid signatures or claims (BadJOSEException) go back to the client as
				// invalid_request with the message. Processing failures (JOSEException) are
				// rethrown and become a 500 in the HTTP-level process.
				requestClaims = signedCIBARequestVerifier.verify(
					request.getRequestJWT(),
					clientDetails.getInfo(),
					clientAuthID,
					requestCtx);
			
			} catch (BadJOSEException e) {
				return new CIBAErrorResponse(OAuth2Error.INVALID_REQUEST.setDescription("Invalid signed CIBA request: " + e.getMessage()));
			} catch (JOSEException e) {
				throw new ProviderException(e.getMessage(), e);
			}
			
			// The signed claims are merged into a final request, and every later check reads only
			// this merged request.
			finalCIBARequest = CIBARequestResolver.resolveFinalRequest(request, requestClaims);
			
		} else {
			
			finalCIBARequest = request;
		}
		
		final CIBAConfiguration config = CIBAConfiguration.from(requestCtx);
		
		// Precondition: the caller must already have confirmed that CIBA is enabled, as the
		// HTTP-level process does. The assertion checks this only when assertions are enabled.
		assert config.enable && config.hintTypes != null;
		
		// Check CIBA hint type is supported
		if (! config.hintTypes.contains(finalCIBARequest.getHintType())) {
			
			// The tenant-wide hint type list is checked before the per-client restriction, so a
			// type that is globally unsupported never reaches the client metadata query.
			return new CIBAErrorResponse(
			OAuth2Error.INVALID_REQUEST.setDescription("Unsupported CIBA hint type: " + finalCIBARequest.getHintType()));
		}
		
		// Check CIBA hint type is allowed for client
		try {
			// A rejection here carries either server_error (query failure) or invalid_request
			// (type not allowed), and that error object is returned unchanged.
			ensureAllowedHintType(
				finalCIBARequest.getHintType(),
				clientDetails.getInfo(),
				config.hintTypesQuery,
				requestCtx.getTenantID());
		} catch (GeneralException e) {
			return new CIBAErrorResponse(e.getErrorObject());
		}
		
		// Resolve the subject for the initial request hint
		Base64URL subSIDKey = null;
		// The session key, sid, session and token data are set only in the login_hint_token
		// branch. For the other hint types they stay null and are passed to the sink and the
		// callback token as null.
		SID sid=null;
		SubjectSession subjectSession=null;
		
		JSONObject loginHintTokenData = null;  // null for all but login_hint_token
		
		ProviderLoggers.CIBA.info("[OP6709]{} Resolving subject for {}: client_id={}",
			() -> LogUtils.log(requestCtx),
			finalCIBARequest::getHintType,
			() -> LogSanitizer.sanitize(clientDetails.getInfo().getID()));
		
		final Subject resolvedSubject;
		
		// The hint type and the hint values are both read from the merged request.
		if (CIBAHintType.LOGIN_HINT_TOKEN.equals(finalCIBARequest.getHintType())) {
			
			final Base64URL loginHintTokenKey;
			
			try {
				// The token must verify against the OP's own JWK set for the tenant. Success
				// yields the key of the stored authorisation, and any parse or verification
				// failure is reported as invalid_request.
				loginHintTokenKey = LoginHintTokenGenerator.verify(
					finalCIBARequest.getLoginHintToken(),
					CachingJWKSetLoader.loadForOP(requestCtx));
				
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				
				return new CIBAErrorResponse(OAuth2Error.INVALID_REQUEST.setDescription("Invalid login_hint_token"));
			}
			
			// The authorisation is removed rather than read, so a second request with the same
			// token finds nothing and gets the same "Expired login_hint_token" error as a
			// timed-out one.
			final LoginHintTokenAuthorization loginHintTokenAuthz =
				loginHintTokenStore.remove(loginHintTokenKey, requestCtx.getTenantID());
			
			if (loginHintTokenAuthz == null) {
				return new CIBAErrorResponse(
					OAuth2Error.INVALID_REQUEST.setDescription("Expired login_hint_token")
				);
			}
			
			subSIDKey = loginHintTokenAuthz.getSubjectSessionKey();
			
			subjectSession = sessionStore.get(
				subSIDKey,
				SessionContext.NIA,
				true,
				requestCtx);
			
			// A closed or expired native app session gets the same client-facing message as an
			// expired token; the session key appears only in the log.
			if (subjectSession == null) {
				ProviderLoggers.CIBA.info("[OP6708]{} Expired or closed native IdP app session for login_hint_token: client_id={} sid_key={}",
					LogUtils.log(requestCtx),
					LogSanitizer.sanitize(clientDetails.getInfo().getID()),
					subSIDKey);
				return new CIBAErrorResponse(
					OAuth2Error.INVALID_REQUEST.setDescription("Expired login_hint_token"));
			}
			
			resolvedSubject = subjectSession.getSubject();
			
			// The sid handed to the sink is derived from the session key by the store's HMAC
			// rather than being the raw key.
			sid = sessionStore.applyHMAC(subSIDKey, requestCtx);
			
			loginHintTokenData = loginHintTokenAuthz.getData();
		
		} else if (CIBAHintType.ID_TOKEN_HINT.equals(finalCIBARequest.getHintType())) {
			
			try {
				// The validated hint yields the subject that was authenticated in it. Client info
				// is supplied lazily, so the validator can check the token against the client's
				// registration.
				resolvedSubject = idTokenHintValidator.validateIDTokenHint(
					finalCIBARequest.getIDTokenHint(),
					clientDetails::getInfo,
					requestCtx)
					.authenticated();
				
			} catch (BadJWTException | ClientMetadataConflictException | GeneralException e) {
				
				// Only metadata conflicts and claim errors are logged; a BadJWTException reaches
				// the client with the same generic message and no log entry.
				if (e instanceof ClientMetadataConflictException) {
					ProviderLoggers.CIBA.warn("[OP6705]{} Couldn't verify id_token_hint: {}", LogUtils.log(requestCtx), e.getMessage());
				}
				
				if (e instanceof GeneralException) {
					ProviderLoggers.CIBA.error("[OP6706]{} Invalid id_token_hint claim(s): {}", LogUtils.log(requestCtx), e.getMessage());
				}
				
				// Hide fine error details from client
				return new CIBAErrorResponse(OAuth2Error.INVALID_REQUEST.setDescription("Invalid id_token_hint"));
			}
			
		} else {
			// CIBAHintType.LOGIN_HINT
			if (loginHintResolver == null || ! loginHintResolver.isEnabled()) {
				// Even though the tenant configuration allows login_hint, a missing or disabled
				// resolver plugin is reported to the client as an unsupported hint type.
				ProviderLoggers.CIBA.warn("[OP6720]{} Can't resolve subject from login_hint, resolver plugin not available / disabled", () -> LogUtils.log(requestCtx));
				
				return new CIBAErrorResponse(
					OAuth2Error.INVALID_REQUEST.setDescription("Unsupported CIBA hint type: " + CIBAHintType.LOGIN_HINT)
				);
				
			}
			
			try {
				// The resolver receives the raw hint and a supplier of the tenant issuer. Any
				// resolve failure becomes unknown_user_id with no further detail.
				resolvedSubject = loginHintResolver.resolveToSubject(
					finalCIBARequest.getLoginHint(),
					requestCtx::getIssuer
				);
				
			} catch (LoginHintResolveException e) {
				return new CIBAErrorResponse(CIBAError.UNKNOWN_USER_ID);
			}
		}
		
		// Validate binding_message
		if (finalCIBARequest.getBindingMessage() != null &&
			! config.bindingMessagePattern.matcher(finalCIBARequest.getBindingMessage()).matches()) {
			
			// binding_message is optional. A present value must match the configured pattern over
			// its whole length because matches() is used, not find().
			return new CIBAErrorResponse(CIBAError.INVALID_BINDING_MESSAGE);
		}
		
		// Make sure the client provides user_code if required
		if (clientDetails.getInfo().getMetadata().supportsBackChannelUserCodeParam() &&
			finalCIBARequest.getUserCode() == null) {
			
			// A client whose metadata declares user_code support must send user_code with every
			// request; otherwise it gets missing_user_code.
			return new CIBAErrorResponse(CIBAError.MISSING_USER_CODE.setDescription("user_code required"));
		}
		
		// Filter the requested scope
		ScopeUtils.filterScope(finalCIBARequest, clientDetails.getInfo().getMetadata().getScope());
		
		// Determine the paused request lifetime
		final int requestLifetime =
			RequestLifetimeResolver.resolve(finalCIBARequest.getRequestedExpiry(), config);
		
		// The expiry is truncated to whole seconds before the lifetime is added. For example, now
		// 1000 s plus a 120 s lifetime gives exp 1120 s, the same instant used for the ID and the
		// callback token.
		final Instant exp = DateUtils.nowWithSecondsPrecision().toInstant().plusSeconds(requestLifetime);
		
		// The auth_req_id is generated by the authorisation store bound to the client ID and the
		// expiry.
		final AuthRequestID authRequestID = authzStore.getGenericCodeGenerator().generateAuthRequestID(
			clientDetails.getInfo().getID(),
			exp,
			requestCtx);
		
		final Base64URL authRequestIDKey;
		try {
			// The ID was just generated, so failing to decode it back to its key is treated as an
			// internal error; it is rethrown and becomes a 500.
			authRequestIDKey = new GenericCode(authRequestID).decode().key();
		} catch (InvalidGenericCodeException e) {
			throw new ProviderException(e.getMessage(), e);
		}
		
		// The callback token ties the auth_req_id key, client, expiry, subject and native session
		// key (null unless login_hint_token) together and is signed with the tenant's OP keys.
		final SignedJWT callbackToken = CallbackTokenCodec.create(
			authRequestIDKey,
			clientDetails.getInfo().getID(),
			exp,
			resolvedSubject,
			subSIDKey,
			CachingJWKSetLoader.loadForOP(requestCtx));
		
		// Record the paused request
		
		try {
			// The sink receives the lifetime in seconds, not the exp instant. It may reject the
			// request with a GeneralException, which turns into an error response instead of an
			// acknowledgement.
			requestsSink.accept(
				callbackToken,
				requestLifetime,
				resolvedSubject,
				sid,
				subjectSession,
				loginHintTokenData,
				finalCIBARequest,
				clientDetails.getInfo(),
				requestCtx);
			
		} catch (GeneralException e) {
			ProviderLoggers.CIBA.info("[OP6721]{} Handler rejected request: client_id={} hint={} hint_sub={} sid_key={} msg={}",
				LogUtils.log(requestCtx),
				LogSanitizer.sanitize(clientDetails.getInfo().getID()),
				finalCIBARequest.getHintType(),
				resolvedSubject.getValue(),
				subSIDKey,
				e.getMessage());
			
			// As with parse errors, a rejection without an error object falls back to
			// invalid_request.
			ErrorObject errorObject = e.getErrorObject();
			if (errorObject == null) {
				errorObject = OAuth2Error.INVALID_REQUEST;
			}
			return new CIBAErrorResponse(errorObject);
		}
		
		// subSIDKey is reassigned earlier, so an effectively final copy is needed for the logging
		// lambda.
		final Base64URL finalSubSIDKey = subSIDKey;
		
		ProviderLoggers.CIBA.info("[OP6703]{} Request acknowledgement: auth_req_id={} client_id={} hint={} hint_sub={} sid_key={}",
			() -> LogUtils.log(requestCtx),
			() -> authRequestID,
			() -> LogSanitizer.sanitize(clientDetails.getInfo().getID()),
			finalCIBARequest::getHintType,
			() -> resolvedSubject,
			() -> finalSubSIDKey);
		
		// The acknowledgement carries the auth_req_id and the same lifetime used for exp; the
		// third argument is passed as null.
		return new CIBARequestAcknowledgement(authRequestID, requestLifetime, null);
	}
	
	
	/**
	 * Applies a per-client hint type restriction. The configured JSON query runs over the client's
	 * custom "data" metadata field, and the requested type must appear in the resulting string
	 * list. Missing or empty data, or a query yielding null, means no restriction. For example, a
	 * query result of only the id_token_hint type rejects a login_hint request with "Unauthorized
	 * CIBA hint type".
	 */
	private void ensureAllowedHintType(final CIBAHintType hintType,
		final OIDCClientInformation clientInfo,
		final JSONQuery jsonQuery,
		@Nullable final TID tenantID)
		throws GeneralException {
		
		final JSONObject data = (JSONObject)clientInfo.getOIDCMetadata().getCustomField("data");
		
		if (MapUtils.isEmpty(data)) {
			return;
		}
		
		final List<String> output;
		
		try {
			output = jsonQuery.getStringList(data);
			
		} catch (JsonProcessingException e) {
			ProviderLoggers.CIBA.error("[OP6707]{} JSON query error (op.ciba.hintTypesQuery): client_id={} msg={}",
				LogUtils.log(tenantID),
				clientInfo.getID(),
				e.getMessage());
			
			// The client sees only server_error; the query failure details go to the log.
			throw new GeneralException(OAuth2Error.SERVER_ERROR);
		}
		
		if (output == null) {
			return;
		}
		
		if (! output.contains(hintType.toString())) {
			
			ProviderLoggers.CIBA.info("[OP6719]{} {} not allowed for client: client_id={}",
				LogUtils.log(tenantID),
				hintType,
				clientInfo.getID());
			
			throw new GeneralException(OAuth2Error.INVALID_REQUEST.setDescription("Unauthorized CIBA hint type: " + hintType));
		}
	}
}
