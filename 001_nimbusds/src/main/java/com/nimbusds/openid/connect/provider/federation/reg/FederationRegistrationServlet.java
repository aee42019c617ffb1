/*
 * Serves OpenID Connect Federation explicit client registration over HTTP POST. `init` builds a
 * tenant-aware request context resolver and a registry that wraps the provider's client registry
 * and federation client index. Each POST logs the request and converts it to an SDK `HTTPRequest`
 * with the body capped at `MAX_ENTITY_BODY_LENGTH`. It then resolves the tenant context and hands
 * both to the registry, whose HTTP response is copied back to the servlet response. Tenant
 * failures get the exception's own HTTP response, and any other exception gets a bare 500.
 */
package com.nimbusds.openid.connect.provider.federation.reg;

import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

/**
 * The OpenID Connect Federation explicit client registration endpoint.
 */
@ThreadSafe
public class FederationRegistrationServlet extends HttpServlet {


	/**
	 * The max accepted content-length for the servlet.
	 */
	public static final long MAX_ENTITY_BODY_LENGTH = 50_000L;


	/**
	 * The request context resolver.
	 */
	private RequestContextResolver requestContextResolver;


	/**
	 * The explicit OpenID Connect Federation client registry.
	 */
	private FederationExplicitClientRegistry federationClientRegistry;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		// Both fields below are set only here, so `doPost` depends on the container having called
		// `init` first.
		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());

		requestContextResolver = new RequestContextResolver(
			providerCtx.getTenantResolver()
		);

		federationClientRegistry = new FederationExplicitClientRegistry(
			providerCtx.getClientRegistry(),
			providerCtx.getFederationClientIndex()
		);
	}


	/**
	 * Resolves the request context.
	 *
	 * @param servletRequest The servlet request. Must not be
	 *                       {@code null}.
	 *
	 * @throws ParseException       If the HTTP request couldn't be parsed.
	 * @throws IOException          If the reading of the request content
	 *                              failed.
	 * @throws TenantUnavailableException If a suitable tenant couldn't be
	 *                              resolved.
	 */
	private RequestContext resolveRequestContext(final HttpServletRequest servletRequest)
		throws ParseException, IOException, TenantUnavailableException {

		ServletLogUtility.log(ProviderLoggers.FED_REGISTRATION, servletRequest);

		HTTPRequest httpRequest;
		try {
			// The body limit is passed to the conversion, so the servlet reads no more than 50,000
			// bytes of entity body per request.
			httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, MAX_ENTITY_BODY_LENGTH);
		} catch (IllegalArgumentException e)  {
			// Only an `IllegalArgumentException` about the Content-Type becomes a
			// `ParseException`, and other argument errors are rethrown unchanged. Both then reach
			// the generic catch in `doPost`, which answers with status 500.
			if (e.getMessage().contains("Content-Type")) {
				throw new ParseException("Illegal content-type: " + e.getMessage());
			} else {
				throw e;
			}
		}

		return requestContextResolver.resolve(httpRequest);
	}


	@Override
	public void doPost(final HttpServletRequest servletRequest,
			   final HttpServletResponse servletResponse) {

		try {
			RequestContext requestCtx;
			try {
				requestCtx = resolveRequestContext(servletRequest);
			} catch (TenantUnavailableException e) {
				ProviderLoggers.REGISTRATION.error("[OP8030] Invalid client registration request: {}", e.getMessage());
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), servletResponse);
				return;
			}

			// The registry receives the parsed request held by the context, not the raw servlet
			// request.
			HTTPResponse httpResponse = federationClientRegistry.registerExplicit(
				requestCtx.getHTTPRequest(),
				requestCtx
			);

			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception serverException) {

			ProviderLoggers.REGISTRATION.error("[OP8031] {}", serverException.getMessage(), serverException);
			// Only the status is set here, so the client gets a 500 with no body.
			servletResponse.setStatus(500);
		}
	}
}
