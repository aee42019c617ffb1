package com.nimbusds.openid.connect.provider.common.request.context;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;

import net.jcip.annotations.ThreadSafe;

/**
 * OpenID Provider (OP) request context resolver.
 */
@ThreadSafe
public class RequestContextResolver {


	/**
	 * The issuer HTTP header name.
	 */
	public static final String ISSUER_HEADER_NAME = "Issuer";


	/**
	 * The tenant ID HTTP header name.
	 */
	public static final String TID_HEADER_NAME = "Tenant-ID";


	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * Creates a new request context resolver.
	 *
	 * @param tenantResolver The tenant resolver. Must not be
	 *                       {@code null}.
	 */
	public RequestContextResolver(final TenantResolver tenantResolver) {

		// This check runs only with assertions enabled. Otherwise a null resolver fails later, in
		// resolve.
		assert tenantResolver != null;

		this.tenantResolver = tenantResolver;
	}
	

	/**
	 * Resolves an OpenID Provider (OP) request context and the client
	 * X.509 certificate confirmation (computes SHA-256 thumbprint if
	 * needed).
	 *
	 * @param httpRequest The request. Must not be {@code null}.
	 *
	 * @return The OP request context.
	 *
	 * @throws TenantUnavailableException The tenant context is not
	 *                                    available.
	 */
	public RequestContext resolve(final HTTPRequest httpRequest)
		throws TenantUnavailableException {

		// The tenant is chosen from the Issuer and Tenant-ID headers, and either may be absent
		// (null). This runs before certificate handling, so an unavailable tenant throws even when
		// a client certificate is present.
		TenantContext tenantCtx = tenantResolver.resolveTenantContext(
			httpRequest.getHeaderValue(RequestContextResolver.ISSUER_HEADER_NAME),
			httpRequest.getHeaderValue(RequestContextResolver.TID_HEADER_NAME));


		// Resolve the X.509 certificate parsed into the HTTP request
		// (if any)
		
		X509CertificateConfirmation x5tCnf = null;
		if (httpRequest.getClientX509Certificate() != null) {

			X509Certificate clientCert = httpRequest.getClientX509Certificate();

			// Compute SHA-256 thumbprint for mTLS client auth
			Base64URL x5t = X509CertUtils.computeSHA256Thumbprint(clientCert);

			// If the thumbprint can't be computed, the request still proceeds without a
			// certificate confirmation. This is logged so the mTLS failure is visible.
			if (x5t == null) {

				ProviderLoggers.TOKEN.error("[OP0300]{} Couldn't compute client X.509 x5t#S256: {}", LogUtils.log(tenantCtx), X509CertUtils.toPEMString(clientCert));
				return new RequestContext(tenantCtx, httpRequest, null);
			}

			x5tCnf = new X509CertificateConfirmation(x5t);
		}

		return new RequestContext(tenantCtx, httpRequest, x5tCnf);
	}


	/**
	 * Resolves an OpenID Provider (OP) tenant context from a servlet
	 * HTTP request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The OP tenant context.
	 *
	 * @throws TenantUnavailableException The tenant context is not
	 *                                    available.
	 */
	public TenantContext resolveTenantContext(final HttpServletRequest httpRequest)
		throws TenantUnavailableException {

		return tenantResolver.resolveTenantContext(
			httpRequest.getHeader(RequestContextResolver.ISSUER_HEADER_NAME),
			httpRequest.getHeader(RequestContextResolver.TID_HEADER_NAME));
	}
}
