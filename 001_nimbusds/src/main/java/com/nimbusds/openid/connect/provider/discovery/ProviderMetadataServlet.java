/*
 * Serves the OpenID Provider metadata of the tenant picked by the request headers as compact JSON.
 * Init takes the tenant resolver and metadata factory from the shared provider context, so it must
 * run before any GET. For each request the tenant is resolved, its metadata is composed by the
 * factory, formatted and written. An unavailable tenant gets its own error response, while any
 * other failure becomes a 500.
 */
package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.thetransactioncompany.json.pretty.PrettyJson;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

/**
 * OP metadata servlet.
 */
public class ProviderMetadataServlet extends HttpServlet {

	
	/**
	 * The tenant resolver.
	 */
	private TenantResolver tenantResolver;
	
	
	/**
	 * The OpenID Provider metadata factory.
	 */
	private ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The JSON formatter for OpenID provider metadata.
	 */
	private static final PrettyJson PRETTY_JSON_FORMATTER = new PrettyJson(PrettyJson.Style.COMPACT);
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		ProviderContext providerContext = ProviderContext.from(servletConfig.getServletContext());
		
		tenantResolver = providerContext.getTenantResolver();
		opMetadataFactory = providerContext.getProviderMetadataFactory();
	}
	
	
	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
		throws ServletException {
		
		try {
			// Determine tenant
			TenantContext tenantCtx;
			
			// The Issuer and Tenant-ID headers are passed to the resolver as they are, either
			// possibly null.
			try {
				tenantCtx = tenantResolver.resolveTenantContext(
					httpRequest.getHeader("Issuer"),
					httpRequest.getHeader("Tenant-ID"));
				
			} catch (TenantUnavailableException e) {

				// The exception carries its own HTTP response, so it is sent as is and the method
				// returns without writing metadata or reaching the 500 path below.
				JakartaServletUtils.applyHTTPResponse(e.toHTTPResponse(), httpResponse);
				return;
			}
			
			httpResponse.setContentType(ContentType.APPLICATION_JSON.toString());

			PrintWriter writer = httpResponse.getWriter();

			writer.println(PRETTY_JSON_FORMATTER.format(opMetadataFactory.composeWithOptionalOverlay(tenantCtx)));

			writer.close();
			
		} catch (Exception e) {
			
			// The message is prefixed to the cause so that the log entry and the rethrown
			// exception read the same.
			String msg = "Couldn't output OAuth 2.0 Authorization Server / OpenID Provider metadata: " + e.getMessage();
			
			ProviderLoggers.DISCOVERY.error("[OP3100] {}", msg, e);
			
			httpResponse.setStatus(500);
			
			throw new ServletException(msg, e);
		}
	}
}
