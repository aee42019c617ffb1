/*
 * Serves a tenant's signed federation entity configuration over GET. init wires the tenant
 * resolver and a cache kept in the servlet context, which reuses a signed statement until half its
 * lifetime has passed. doGet resolves the tenant from the Issuer and Tenant-ID headers. It answers
 * with the resolver's error response, a 404 when federation is disabled, or the compact serialized
 * JWT. Any other failure is logged and answered with status 500.
 */
package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

/**
 * OpenID Connect Federation 1.0 servlet for publishing the OpenID
 * Provider's self-signed entity configuration.
 *
 * <p>This servlet is thread-safe.
 */
public class OPEntityConfigurationServlet extends HttpServlet {


	/**
	 * The registered tenant resolver.
	 */
	private TenantResolver tenantResolver;


	/**
	 * The cache for the OpenID Provider entity configurations.
	 */
	private OPEntityConfigurationCache ecCache;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		ProviderContext providerContext = ProviderContext.from(servletConfig.getServletContext());
		tenantResolver = providerContext.getTenantResolver();

		ProviderMetadataFactory opMetadataFactory = providerContext.getProviderMetadataFactory();

		DefaultOPEntityConfigurationFactory ecFactory = new DefaultOPEntityConfigurationFactory(opMetadataFactory);
		// Cached statements are stored as servlet context attributes keyed by tenant ID, so they
		// outlive a single request.
		ecCache = new OPEntityConfigurationCache(ecFactory, servletConfig.getServletContext());
	}


	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse) {

		try {
			TenantContext tenantCtx;

			try {
				tenantCtx = tenantResolver.resolveTenantContext(
					httpRequest.getHeader("Issuer"),
					httpRequest.getHeader("Tenant-ID")
				);
			} catch (TenantUnavailableException e) {
				// Tenant resolution failures are mapped to the exception's own HTTP response
				// rather than the generic 500 path below.
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), httpResponse);
				return;
			}

			EntityStatement entityConfiguration = ecCache.getEntityConfiguration(tenantCtx);

			if (entityConfiguration == null) {
				FederationDisabledErrorResponse.write404(httpResponse);
				return;
			}

			// The content type is set before getWriter so that its charset parameter applies to
			// the writer.
			httpResponse.setContentType(EntityStatement.CONTENT_TYPE.toString());

			PrintWriter writer = httpResponse.getWriter();
			writer.print(entityConfiguration.getSignedStatement().serialize());
			writer.close();

		} catch (Exception e) {
			String msg = "Couldn't output federation entity configuration: " + e.getMessage();
			ProviderLoggers.DISCOVERY.error("[OP8000] {}", msg, e);
			// Only a status is set, with no body; if output was already committed, this change has
			// no effect.
			httpResponse.setStatus(500);
		}
	}
}
