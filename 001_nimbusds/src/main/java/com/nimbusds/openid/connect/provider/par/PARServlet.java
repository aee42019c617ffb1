/*
 * Handles PAR endpoint POSTs by turning each servlet request into a generic HTTP request with a
 * body capped at MAX_ENTITY_BODY_LENGTH bytes. It attaches any client certificate forwarded by a
 * TLS termination proxy, then passes the request to the shared handler fetched from the provider
 * context during init. The handler's response is copied back to the servlet response, and any
 * exception along the way is logged and answered with status 500.
 */
package com.nimbusds.openid.connect.provider.par;

import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.HttpServletWithClientX509CertificateExtractor;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.jcip.annotations.ThreadSafe;

/**
 * Pushed Authorisation Request (PAR) endpoint servlet.
 */
@ThreadSafe
public class PARServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The maximum allowed length (in number of bytes) for a request entity
	 * body.
	 */
	public static final long MAX_ENTITY_BODY_LENGTH = 50_000L;
	
	
	/**
	 * The PAR handler.
	 */
	private PARHandler handler;
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());
		
		handler = providerCtx.getPARHandler();
		
		// The extractor reads the certificate header named in the handler's TLS configuration, so
		// the handler must be assigned before this line.
		clientCertExtractor = new ClientX509CertificateExtractor(
			handler.getTLSConfiguration().clientX509CertHeader,
			ProviderLoggers.PAR);
	}
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {
		
		ServletLogUtility.log(ProviderLoggers.PAR, servletRequest);
		
		try {
			// Create new generic HTTP request out of the servlet request
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, MAX_ENTITY_BODY_LENGTH);
			
			// This runs before handler.process so that client authentication inside the handler
			// can see a certificate forwarded by the proxy.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);
			
			// Process the HTTP request
			HTTPResponse httpResponse = handler.process(httpRequest);
			
			// Apply the result
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
			
		} catch (Exception e) {
			ProviderLoggers.PAR.error("[OP6603] {}", e.getMessage(), e);
			// Only the status is set and no body is written, so these failures reach the client
			// without an OAuth error object.
			servletResponse.setStatus(500);
		}
	}
}
