package com.nimbusds.openid.connect.provider.authz;


import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.in.AuthorizationSessionStartRequest;
import com.nimbusds.openid.connect.provider.authz.messages.in.Consent;
import com.nimbusds.openid.connect.provider.authz.messages.out.MessageWithDetails;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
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
 * Authorisation session endpoint, the web API for the login page.
 *
 * <ul>
 *     <li>{@code POST /} with an {@link AuthorizationSessionStartRequest}
 *         JSON object starts a session;
 *     <li>{@code GET /{sid}} returns the prompt of a pending session;
 *     <li>{@code PUT /{sid}} submits the subject authentication (a JSON
 *         object with {@code sub}) or the consent (a JSON object with
 *         {@code scope});
 *     <li>{@code DELETE /{sid}} cancels the session, the client receives
 *         {@code access_denied}.
 * </ul>
 *
 * <p>Each answer is a JSON object with a {@code type}: {@code auth},
 * {@code consent}, {@code response} or {@code error}, with status 200. An
 * unknown or expired session ID gives 404.
 */
@ThreadSafe
@Path("/")
public class AuthorizationSessionEndpoint extends Application {
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * The authorisation session handler.
	 */
	private final AuthorizationSessionHandler handler;
	
	
	/**
	 * Creates a new authorisation session endpoint.
	 *
	 * @param servletContext The servlet context.
	 */
	public AuthorizationSessionEndpoint(final @Context ServletContext servletContext) {
		
		// Both collaborators come from the same servlet context. Because getSingletons registers
		// this instance, they are fetched once and shared by all requests.
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();
		handler = ProviderContext.from(servletContext).getAuthorizationSessionHandler();
		ProviderLoggers.MAIN.info("[OP2310] Created new JAX-RS authorization session endpoint instance");
	}
	
	
	/**
	 * Registers this instance as the only singleton, so the container
	 * serves every request with the handler fetched in the constructor.
	 */
	@Override
	public Set<Object> getSingletons() {
		
		// A new set holding only this instance is returned on each call.
		Set<Object> set = new HashSet<>();
		set.add(this);
		ProviderLoggers.MAIN.debug("[OP2311] Registered the authorization session endpoint with the JAX-RS container");
		return set;
	}
	
	
	/**
	 * Returns a 200 response with the JSON object of the message, or 404
	 * for a {@code null} message (invalid or expired session).
	 */
	private static Response toResponse(final @Nullable MessageWithDetails message) {
		
		// The handler returns null for an unknown, expired, other-tenant or no longer usable
		// session. All of these map to the same 404 invalid session ID response.
		if (message == null) {
			return WebAPIErrorResponse.invalidSID();
		}
		
		return Response.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(message.toJSONObject().toJSONString())
			.build();
	}
	
	
	/**
	 * Resolves the tenant and checks the API access token.
	 */
	private TenantContext resolveAndAuthorize(final @Nullable String authzHeader,
						  final @Nullable String issuerHeader,
						  final @Nullable String tidHeader)
		throws TenantUnavailableException {
		
		// The tenant must be resolved first, because the API access token is checked against that
		// tenant's own endpoint configuration. A tenant resolution failure is answered before any
		// token check.
		TenantContext tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		AuthorizationEndpointConfiguration.from(tenantCtx).apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		return tenantCtx;
	}
	
	
	/**
	 * Starts an authorisation session.
	 *
	 * @param authzHeader  The Authorization header value.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param jsonString   The start request JSON object string.
	 *
	 * @return The HTTP response.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response startSession(@HeaderParam("Authorization") final @Nullable String authzHeader,
				     @HeaderParam("Issuer") final @Nullable String issuerHeader,
				     @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				     final @Nullable String jsonString) {
		
		TenantContext tenantCtx;
		try {
			tenantCtx = resolveAndAuthorize(authzHeader, issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			// Only the start call logs a tenant resolution failure; the other methods return the
			// error object silently.
			ProviderLoggers.AUTHZ.error("[OP2312] Invalid authorization session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		AuthorizationSessionStartRequest startRequest;
		try {
			// The start request is parsed before the handler is called, so a malformed body gives
			// 400 rather than a server error.
			startRequest = AuthorizationSessionStartRequest.parse(jsonString);
		} catch (ParseException e) {
			ProviderLoggers.AUTHZ.info("[OP2313]{} Invalid authorization session start request: {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		try {
			return toResponse(handler.start(startRequest, tenantCtx));
		} catch (SessionQuotaException e) {
			return com.nimbusds.sessionstore.rest.WebAPIErrorResponse.exhaustedSessionQuota(e);
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2314]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Returns the prompt of a pending authorisation session.
	 *
	 * @param authzHeader  The Authorization header value.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param sidString    The authorisation session ID.
	 *
	 * @return The HTTP response.
	 */
	@GET
	@Path("/{sid}")
	public Response getSession(@HeaderParam("Authorization") final @Nullable String authzHeader,
				   @HeaderParam("Issuer") final @Nullable String issuerHeader,
				   @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				   @PathParam("sid") final String sidString) {
		
		TenantContext tenantCtx;
		try {
			tenantCtx = resolveAndAuthorize(authzHeader, issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		try {
			return toResponse(handler.get(new SID(sidString), tenantCtx));
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2314]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Submits the subject authentication or the consent to a pending
	 * authorisation session.
	 *
	 * @param authzHeader  The Authorization header value.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param sidString    The authorisation session ID.
	 * @param jsonString   The subject authentication or consent JSON
	 *                     object string.
	 *
	 * @return The HTTP response.
	 */
	@PUT
	@Path("/{sid}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response submit(@HeaderParam("Authorization") final @Nullable String authzHeader,
			       @HeaderParam("Issuer") final @Nullable String issuerHeader,
			       @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
			       @PathParam("sid") final String sidString,
			       final @Nullable String jsonString) {
		
		TenantContext tenantCtx;
		try {
			tenantCtx = resolveAndAuthorize(authzHeader, issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		// The session ID is built outside the try, so any exception from the SID constructor is
		// not turned into a 500 here.
		final SID sid = new SID(sidString);
		
		try {
			// A missing body is parsed as an empty string, so it ends in a 400 through
			// ParseException rather than failing on null.
			JSONObject jsonObject = JSONObjectUtils.parse(jsonString != null ? jsonString : "");
			
			// The presence of a "sub" key alone selects an authentication submission. Any other
			// object, including {}, is parsed as a consent, and Consent.parse decides whether it
			// is valid.
			if (jsonObject.containsKey("sub")) {
				return toResponse(handler.submitAuthentication(sid, jsonObject, tenantCtx));
			} else {
				return toResponse(handler.submitConsent(sid, Consent.parse(jsonObject), tenantCtx));
			}
			
		} catch (ParseException e) {
			ProviderLoggers.AUTHZ.info("[OP2315]{} Invalid authorization session submission: {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		} catch (SessionQuotaException e) {
			return com.nimbusds.sessionstore.rest.WebAPIErrorResponse.exhaustedSessionQuota(e);
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2314]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Cancels a pending authorisation session.
	 *
	 * @param authzHeader  The Authorization header value.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param sidString    The authorisation session ID.
	 *
	 * @return The HTTP response.
	 */
	@DELETE
	@Path("/{sid}")
	public Response cancel(@HeaderParam("Authorization") final @Nullable String authzHeader,
			       @HeaderParam("Issuer") final @Nullable String issuerHeader,
			       @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
			       @PathParam("sid") final String sidString) {
		
		TenantContext tenantCtx;
		try {
			tenantCtx = resolveAndAuthorize(authzHeader, issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		try {
			// Cancelling also returns a type "response" message. It carries the access_denied
			// error for the client, not an empty success.
			return toResponse(handler.cancel(new SID(sidString), tenantCtx));
		} catch (Exception e) {
			ProviderLoggers.AUTHZ.error("[OP2314]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
}
