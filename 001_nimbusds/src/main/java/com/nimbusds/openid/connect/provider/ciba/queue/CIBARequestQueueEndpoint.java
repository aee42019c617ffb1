package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.ClaimsRequestResolver;
import com.nimbusds.openid.connect.provider.authz.resolvers.claims.CustomClaimsMap;
import com.nimbusds.openid.connect.provider.ciba.codecs.CallbackTokenCodec;
import com.nimbusds.openid.connect.provider.ciba.sessions.CIBAAuthorization;
import com.nimbusds.openid.connect.provider.ciba.sessions.CIBAAuthorizationReceiver;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;
import com.nimbusds.tenants.manager.utils.LogUtils;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The web API of the pending CIBA request queue, for the application on
 * the user's device: polls the queue for a subject, and receives the
 * user's authorisation of a polled request. Access is with a master token
 * whose SHA-256 hash is configured in the queue configuration.
 *
 * <ul>
 *     <li>{@code POST /poll} with a JSON object: {@code sub} and,
 *         optionally, the native app subject session ID {@code sub_sid};
 *         returns the oldest pending request, 204 if none.
 *     <li>{@code POST /authorization} with a JSON object: the
 *         {@code callback_token} of the polled request and the
 *         {@link CIBAAuthorization} members; returns 204.
 * </ul>
 */
@ThreadSafe
@Path("/")
public class CIBARequestQueueEndpoint extends Application {


	/**
	 * The CIBA request queue, {@code null} if the CIBA request handler
	 * is not the queue.
	 */
	private final @Nullable CIBARequestQueue queue;


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The receiver of the CIBA authorisations.
	 */
	private final CIBAAuthorizationReceiver receiver;


	/**
	 * Creates a new CIBA request queue JAX-RS endpoint instance.
	 *
	 * @param servletContext The servlet context.
	 */
	public CIBARequestQueueEndpoint(final @Context ServletContext servletContext) {

		// The queue, resolver and stores are read once, when the JAX-RS container creates this
		// instance.
		ProviderContext ctx = ProviderContext.from(servletContext);

		queue = ctx.getCIBARequestQueue();
		tenantResolver = ctx.getTenantResolver();
		// One receiver serves every request to this endpoint instance.
		receiver = new CIBAAuthorizationReceiver(
			ctx.getClientRegistry(),
			ctx.getIDTokenFactory(),
			ctx.getAuthorizationStore(),
			ctx.getSubjectSessionStore());

		ProviderLoggers.MAIN.info("[CQ2000] Created new JAX-RS CIBA request queue endpoint instance");
	}


	/**
	 * Adds itself to the available JAX-RS singletons.
	 *
	 * @return The singletons.
	 */
	@Override
	public Set<Object> getSingletons() {

		Set<Object> set = new HashSet<>();

		// Registers this very instance, so the container does not create a new one per request.
		set.add(this);

		ProviderLoggers.MAIN.debug("[CQ2001] Registered the CIBA request queue endpoint with the JAX-RS container");

		return set;
	}


	/**
	 * Checks the master API access token and resolves the tenant.
	 *
	 * @return The tenant context.
	 *
	 * @throws jakarta.ws.rs.WebApplicationException On a missing or
	 *                                               invalid token.
	 */
	private TenantContext authorizeAndResolve(final @Nullable String authzHeader,
						  final @Nullable String issuerHeader,
						  final @Nullable String tidHeader)
		throws TenantUnavailableException {

		// The queue and its token are configured for the whole deployment, so the token is
		// checked before the tenant is resolved.
		queue.getConfiguration().apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		// Runs only after the token check above, so an unauthorised call never reaches the tenant
		// resolver.
		return tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
	}


	/**
	 * Returns a 403 response if the queue or its web API is disabled.
	 *
	 * @return The response, {@code null} if enabled.
	 */
	private @Nullable Response checkEnabled() {

		// The queue is null when the CIBA request handler is not the queue.
		if (queue == null || ! queue.isEnabled()) {
			return WebAPIErrorResponse.disabled("The CIBA request queue is disabled");
		}

		// Without a configured token hash the web API stays off. Both checks here must run before
		// authorizeAndResolve, which dereferences the queue and the hash.
		if (queue.getConfiguration().apiAccessTokenSHA256 == null) {
			return WebAPIErrorResponse.disabled("The CIBA request queue web API is disabled");
		}

		return null;
	}


	/**
	 * Polls the queue for the oldest pending CIBA request of a subject,
	 * which is removed from the queue.
	 *
	 * @param authzHeader  The Authorization header value.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param jsonString   The JSON object with {@code sub} and optional
	 *                     {@code sub_sid}.
	 *
	 * @return 200 with the pending request, 204 if none.
	 */
	@POST
	@Path("/poll")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response poll(@HeaderParam("Authorization") final @Nullable String authzHeader,
			     @HeaderParam("Issuer") final @Nullable String issuerHeader,
			     @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
			     final @Nullable String jsonString) {

		// The enabled check must come first, because the calls below dereference the queue.
		Response disabled = checkEnabled();
		if (disabled != null) {
			return disabled;
		}

		TenantContext tenantCtx;
		try {
			tenantCtx = authorizeAndResolve(authzHeader, issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.CIBA.error("[CQ2002] Invalid CIBA request queue poll: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}

		Subject subject;
		SID subjectSID;
		try {
			JSONObject jsonObject = JSONObjectUtils.parse(jsonString);
			// The subject is required and must not be blank; a missing or blank value gives 400.
			subject = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "sub"));
			// The subject session ID is optional. When it is given, only its key is passed to the
			// queue.
			String sid = JSONObjectUtils.getString(jsonObject, "sub_sid", null);
			subjectSID = sid != null ? new SID(sid) : null;
		} catch (ParseException e) {
			ProviderLoggers.CIBA.info("[CQ2003]{} Invalid CIBA request queue poll: {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// Scoped to the resolved tenant. The polled request is taken off the queue, so a second
		// poll will not return it.
		PendingCIBARequest request = queue.poll(
			subject,
			subjectSID != null ? SIDGenerator.extractSIDKey(subjectSID) : null,
			tenantCtx.getTenantID());

		// 204 signals an empty queue for this subject and is not an error.
		if (request == null) {
			return Response.noContent().build();
		}

		ProviderLoggers.CIBA.debug("[CQ2004]{} Polled CIBA request: sub={} client_id={}", LogUtils.log(tenantCtx), subject, request.getClientID());

		// The queue keeps the key of the callback token only; the token is issued again with the
		// same claims, its expiration being the request's creation time plus its lifetime.
		SignedJWT callbackToken = CallbackTokenCodec.create(
			request.key(),
			request.getClientID(),
			request.created().plusSeconds(request.expiresIn()),
			subject,
			request.niaSubjectSIDKey(),
			CachingJWKSetLoader.loadForOP(tenantCtx));

		JSONObject o = request.toJSONObjectForAPI(
			subject,
			new ClaimsRequestResolver(CustomClaimsMap.from(tenantCtx)),
			callbackToken);

		return Response.ok(o.toJSONString(), MediaType.APPLICATION_JSON_TYPE).build();
	}


	/**
	 * Receives the user's authorisation of a polled CIBA request. The
	 * client then gets the tokens with its {@code auth_req_id}.
	 *
	 * @param authzHeader  The Authorization header value.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param jsonString   The JSON object with the
	 *                     {@code callback_token} and the CIBA
	 *                     authorisation.
	 *
	 * @return 204 on success.
	 */
	@POST
	@Path("/authorization")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response authorize(@HeaderParam("Authorization") final @Nullable String authzHeader,
				  @HeaderParam("Issuer") final @Nullable String issuerHeader,
				  @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				  final @Nullable String jsonString) {

		Response disabled = checkEnabled();
		if (disabled != null) {
			return disabled;
		}

		TenantContext tenantCtx;
		try {
			tenantCtx = authorizeAndResolve(authzHeader, issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.CIBA.error("[CQ2005] Invalid CIBA authorization: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}

		CallbackTokenCodec.Claims callbackTokenClaims;
		CIBAAuthorization cibaAuthz;
		try {
			JSONObject jsonObject = JSONObjectUtils.parse(jsonString);
			// The callback token is required and must parse as a signed JWT.
			SignedJWT callbackToken = SignedJWT.parse(JSONObjectUtils.getNonBlankString(jsonObject, "callback_token"));
			// The signature is verified against the provider's JWK set before the authorisation
			// itself is parsed.
			callbackTokenClaims = CallbackTokenCodec.verify(callbackToken, CachingJWKSetLoader.loadForOP(tenantCtx));
			// Removed so the remaining members parse as the CIBA authorisation alone.
			jsonObject.remove("callback_token");
			cibaAuthz = CIBAAuthorization.parse(jsonObject);
		} catch (ParseException | java.text.ParseException | BadJOSEException e) {
			ProviderLoggers.CIBA.info("[CQ2006]{} Invalid CIBA authorization: {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		try {
			receiver.receive(cibaAuthz, callbackTokenClaims, tenantCtx);
		} catch (GeneralException e) {
			ProviderLoggers.CIBA.info("[CQ2007]{} CIBA authorization not received: client_id={}: {}", LogUtils.log(tenantCtx), callbackTokenClaims.clientID(), e.getMessage());
			// An exception without an error object still gives 400, with its message as the
			// description.
			if (e.getErrorObject() == null) {
				return WebAPIErrorResponse.badRequest(e.getMessage());
			}
			return WebAPIErrorResponse.forErrorObject(e.getErrorObject());
		} catch (Exception e) {
			ProviderLoggers.CIBA.error("[CQ2008]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}

		ProviderLoggers.CIBA.info("[CQ2009]{} Received CIBA authorization: client_id={}", LogUtils.log(tenantCtx), callbackTokenClaims.clientID());

		return Response.noContent().build();
	}
}
