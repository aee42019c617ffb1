/*
 * Accepts JSON POST requests for direct authorization and turns them into JAX-RS responses. The
 * tenant is resolved from the Issuer and Tenant-ID headers first. The bearer token in the
 * Authorization header is then checked against that tenant's configured API token, and only after
 * that is the body parsed and passed to the handler. Each failure type maps to its own error
 * response. The constructor takes the resolver and handler from the servlet context's provider
 * context, and getSingletons registers this same instance with the container.
 */
package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.in.DirectAuthorizationRequest;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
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

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Direct authorization endpoint.
 */
@ThreadSafe
@Path("/")
public class DirectAuthorizationEndpoint extends Application {


	/**
	 * The direct authorization handler.
	 */
	private final DirectAuthorizationHandler handler;


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * Creates a new direct authorization endpoint.
	 *
	 * @param servletContext The servlet context.
	 */
	public DirectAuthorizationEndpoint(final @Context ServletContext servletContext) {

		// Both collaborators come from the servlet context, so every request handled by this
		// instance shares one resolver and one handler.
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();

		handler = ProviderContext.from(servletContext).getDirectAuthorizationHandler();

		ProviderLoggers.MAIN.info("[OP2300] Created new JAX-RS direct authorization endpoint instance");
	}


	/**
	 * Returning this object as the only singleton makes the container use the instance built with
	 * the servlet context, not a fresh one.
	 */
	@Override
	public Set<Object> getSingletons() {

		Set<Object> set = new HashSet<>();
		set.add(this);

		ProviderLoggers.MAIN.debug("[OP2301] Registered the direct authorization endpoint with the JAX-RS container");

		return set;
	}


	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response postDirectAuthorization(final @HeaderParam("Authorization") @Nullable String authzHeader,
						final @HeaderParam("Issuer") @Nullable String issuerHeader,
						final @HeaderParam("Tenant-ID") @Nullable String tidHeader,
						final @Nullable String jsonString) {

		TenantContext tenantCtx;
		try {
			// Either header may be null; the resolver decides which tenant applies from whichever
			// is present.
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.AUTHZ.error("[OP2303] Invalid direct authz request: {}", e.getMessage());
			// An unknown or unavailable tenant is answered before the Authorization header or body
			// are looked at.
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}

		// Validate access token
		AuthorizationEndpointConfiguration authzEndpointConfig = AuthorizationEndpointConfiguration.from(tenantCtx);
		// The token rule comes from the resolved tenant, so one tenant's API token does not
		// authorize calls under another tenant.
		authzEndpointConfig.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);

		// Reached only when token validation returned normally; with assertions enabled, a null
		// header fails here.
		assert authzHeader != null;

		try {
			return handler.submitDirectAuthorization(DirectAuthorizationRequest.parse(jsonString), tenantCtx).toJAXRSResponse();

		} catch (ParseException e) {

			// Malformed or incomplete JSON gets a 400 carrying the parse message.
			return WebAPIErrorResponse.badRequest(e.getMessage());

		} catch (GeneralException e) {

			// OAuth errors raised by the handler keep their own error object in the response.
			return WebAPIErrorResponse.forErrorObject(e.getErrorObject());

		} catch (SessionQuotaException e) {

			// Session quota exhaustion uses the session store's own error format.
			return com.nimbusds.sessionstore.rest.WebAPIErrorResponse.exhaustedSessionQuota(e);

		} catch (Exception e) {

			// Any other failure is logged with the tenant and full stack trace, while the client
			// gets only a generic server error.
			ProviderLoggers.DIRECT_AUTHZ.error("[OP2302]{} {}", LogUtils.log(tenantCtx), e.getMessage(), e);

			return WebAPIErrorResponse.serverError();
		}
	}
}
