/*
 * Answers GET requests with the resolved tenant's public JWK set as JSON, using the resolver the
 * superclass creates in init and the export that strips private key parts.
 */
package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

public class ProviderJWKSetServlet extends AbstractProviderJWKSetServlet {

	
	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
		throws ServletException {
		
		try {
			TenantContext tenantCtx = requestContextResolver.resolveTenantContext(httpRequest);
		
			httpResponse.setContentType("application/jwk-set+json; charset=UTF-8");
			
			PrintWriter writer = httpResponse.getWriter();
			writer.println(exportPublicJWKSet(tenantCtx));
			writer.close();
			
		} catch (Exception e) {
			
			// Any failure, including tenant resolution, is logged, answered with status 500 and
			// rethrown to the container.
			ProviderLoggers.DISCOVERY.error("[OP3000] {}", e.getMessage(), e);
			
			httpResponse.setStatus(500); // internal server error
			
			throw new ServletException(e.getMessage(), e);
		}
	}
}
