package com.nimbusds.openid.connect.provider.federation.discovery;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.discovery.AbstractProviderJWKSetServlet;
import com.nimbusds.tenants.manager.TenantContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

/**
 * OpenID Connect Federation 1.0 servlet for providing the OpenID Provider's 
 * signed JWK set.
 *
 * <p>This servlet is thread-safe.
 */
public class OPSignedJWKSetServlet extends AbstractProviderJWKSetServlet {


	/**
	 * The signed JWK set provider.
	 */
	private SignedJWKSetProvider signedJWKSetProvider;


	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		// One provider is created per servlet, and its cache lives in the shared servlet context.
		signedJWKSetProvider = new SignedJWKSetProvider(servletConfig.getServletContext());
	}

	
	/**
	 * Outputs the OpenID Provider's public JWK set as a self-signed JWT,
	 * or a 404 error if federation is not enabled for the tenant.
	 */
	@Override
	public void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
		throws ServletException {

		try {
			final TenantContext tenantCtx = requestContextResolver.resolveTenantContext(httpRequest);

			SignedJWT jwt = signedJWKSetProvider.getSignedJWKSet(tenantCtx);

			if (jwt == null) {
				FederationDisabledErrorResponse.write404(httpResponse);
				return;
			}

			// The content type is application/jwk-set+jwt, as defined for the signed JWK set
			// document.
			httpResponse.setContentType(SignedJWKSetProvider.CONTENT_TYPE.toString());

			PrintWriter writer = httpResponse.getWriter();
			writer.println(jwt.serialize());
			writer.close();

		} catch (Exception e) {

			ProviderLoggers.DISCOVERY.error("[OP3001] {}", e.getMessage(), e);

			httpResponse.setStatus(500);

			throw new ServletException(e.getMessage(), e);
		}
	}
}
