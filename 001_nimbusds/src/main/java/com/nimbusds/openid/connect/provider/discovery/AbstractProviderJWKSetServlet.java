package com.nimbusds.openid.connect.provider.discovery;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

/**
 * Abstract OP JSON Web Key (JWK) set retrieval servlet. This servlet 
 * produces the public JWKs of the tenant cryptographic material.
 */
public abstract class AbstractProviderJWKSetServlet extends HttpServlet {


	/**
	 * To resolve tenant contexts.
	 */
	protected RequestContextResolver requestContextResolver;


	/**
	 * Exports the public JWK set from the OP JWK set of the specified
	 * tenant.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The public JWK set.
	 */
	public static JWKSet exportPublicJWKSet(final TenantContext tenantCtx) {
	
		// Loads the tenant's OP key set, which holds private key material, so it must never be
		// returned as is.
		JWKSet opJWKSet = CachingJWKSetLoader.loadForOP(tenantCtx);

		JWKSet publicJWKSet = PublicJWKSetExporter.export(opJWKSet);

		// Sanity check
		for (JWK jwk: publicJWKSet.getKeys()) {

			// Runs only when assertions are enabled; the export step itself has to guarantee that
			// no private parts remain.
			assert !jwk.isPrivate();
		}
		
		return publicJWKSet;
	}
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		 // The resolver comes from the servlet context, so subclasses can only use it after this
		 // init has run.
		 requestContextResolver = new RequestContextResolver(ProviderContext
			 .from(servletConfig.getServletContext())
			 .getTenantResolver());
	}
}
