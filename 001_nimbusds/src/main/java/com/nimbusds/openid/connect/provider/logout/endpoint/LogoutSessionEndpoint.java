package com.nimbusds.openid.connect.provider.logout.endpoint;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutConfirmation;
import com.nimbusds.openid.connect.provider.logout.endpoint.messages.in.LogoutSessionStartRequest;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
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

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logout session endpoint. Provides an API for starting a logout session
 * and submitting a logout confirmation.
 *
 * <p>See JavaDoc of the individual methods for further details.
 */
@ThreadSafe
@Path("/")
public class LogoutSessionEndpoint extends Application {
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * The logout session handler.
	 */
	private final @Nullable LogoutSessionHandler handler;
	
	
	/**
	 * Creates a new logout session endpoint.
	 *
	 * @param servletContext The servlet context.
	 */
	public LogoutSessionEndpoint(final @Context ServletContext servletContext) {
		// The handler may be null; it is only used after the endpoint enabled check.
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();
		handler = ProviderContext.from(servletContext).getLogoutSessionHandler();
		ProviderLoggers.MAIN.info("[OP2750] Created new JAX-RS logout session endpoint instance");
	}
	
	
	/**
	 * Registers this instance itself, so the container serves every request with the one object
	 * built in the constructor.
	 */
	@Override
	public Set<Object> getSingletons() {
		Set<Object> set = new HashSet<>();
		set.add(this);
		ProviderLoggers.MAIN.debug("[OP2751] Registered the logout session endpoint with the JAX-RS container");
		return set;
	}
	
	
	/**
	 * 403 with a JSON endpoint_disabled error, returned when the tenant has no op.logout.endpoint
	 * configured.
	 */
	private static Response handlerNotAvailable() {
		return Response
			.status(Response.Status.FORBIDDEN)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new ErrorObject("endpoint_disabled", "Logout (end-session) endpoint disabled by op.logout.endpoint configuration")
				.toJSONObject().toJSONString())
			.build();
	}
	
	
	/**
	 * Starts a logout session.
	 *
	 * @param authzHeader  The Authorization header value. Required for
	 *                     confidential access tokens.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param jsonString   The JSON object string.
	 *
	 * @return The HTTP response for the end-user.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response startSession(@HeaderParam("Authorization") final @Nullable String authzHeader,
				     @HeaderParam("Issuer") final @Nullable String issuerHeader,
				     @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				     final @Nullable String jsonString) {
		
		// The tenant comes from the Issuer and Tenant-ID headers; if it cannot be resolved, its
		// error is returned before any configuration is read.
		TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.LOGOUT.error("[OP2756] Invalid start logout session request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
		
		LogoutEndpointConfiguration config = LogoutEndpointConfiguration.from(tenantCtx);
		
		// Must come before the token check: with the endpoint disabled the configuration has no
		// token validator.
		if (config.endpoint == null) {
			return handlerNotAvailable();
		}
		
		// Check Bearer access token
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		// The result of the token check is not inspected here; the assert records that a request
		// getting past it carries an Authorization header.
		assert authzHeader != null;
		
		LogoutSessionStartRequest startRequest;
		
		try {
			// Malformed JSON gives 400 with the parse message and the handler is not called.
			startRequest = LogoutSessionStartRequest.parse(jsonString);
		} catch (ParseException e) {
			ProviderLoggers.LOGOUT.info("[OP2752]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
	
		// Any handler exception is logged with the tenant and turned into a generic server error,
		// so its details stay out of the response.
		try {
			return handler.onStart(startRequest, tenantCtx).toJAXRSResponse();
		} catch (Exception e) {
			ProviderLoggers.LOGOUT.error("[OP2753]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
	
	
	/**
	 * Submits a confirmation for a logout session.
	 *
	 * @param authzHeader  The Authorization header value. Required for
	 *                     confidential access tokens.
	 * @param issuerHeader The issuer HTTP header.
	 * @param tidHeader    The optional tenant ID HTTP header.
	 * @param sidString    The subject session identifier (SID). Required.
	 * @param jsonString   The JSON object string.
	 *
	 * @return The HTTP response for the end-user.
	 */
	@Path("/{sid}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response submitConfirmation(@HeaderParam("Authorization") final @Nullable String authzHeader,
					   @HeaderParam("Issuer") final @Nullable String issuerHeader,
					   @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
					   @PathParam("sid") final String sidString,
					   final @Nullable String jsonString) {
	
		TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.LOGOUT.error("[OP2760] Invalid logout confirmation request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}
	
		LogoutEndpointConfiguration config = LogoutEndpointConfiguration.from(tenantCtx);
	
		// Same order as in startSession: the disabled check comes first, as the token validator is
		// null then.
		if (config.endpoint == null) {
			return handlerNotAvailable();
		}
	
		// Check Bearer access token
		config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
		assert authzHeader != null;
	
		// Taken from the path as is; its format is not checked here.
		SID sid = new SID(sidString);
	
		LogoutConfirmation logoutConfirmation;
	
		try {
			logoutConfirmation = LogoutConfirmation.parse(jsonString);
		} catch (ParseException e) {
			ProviderLoggers.LOGOUT.info("[OP2754]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}
		
		try {
			return handler.onConfirmation(sid, logoutConfirmation, tenantCtx).toJAXRSResponse();
		} catch (Exception e) {
			ProviderLoggers.LOGOUT.error("[OP2755]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);
			return WebAPIErrorResponse.serverError();
		}
	}
}
