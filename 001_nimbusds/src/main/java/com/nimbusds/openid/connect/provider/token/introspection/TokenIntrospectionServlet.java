/*
 * Serves token introspection over HTTP POST. init fetches the shared introspection handler from
 * the servlet context and builds a client certificate extractor from the handler's TLS settings.
 * Each POST is then copied into an SDK request, given any certificate forwarded by a
 * TLS-terminating proxy, passed to the handler, and the handler's response is written back. Both
 * fields are set only in init, so init must run first.
 */
package com.nimbusds.openid.connect.provider.token.introspection;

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
 * Token introspection endpoint servlet (RFC 7662).
 */
@ThreadSafe
public class TokenIntrospectionServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The token introspection handler.
	 */
	private TokenIntrospectionHandler handler;
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		handler = ProviderContext.from(servletConfig.getServletContext()).getTokenIntrospectionHandler();
		
		// Built after the handler lookup because the certificate header name comes from the
		// handler's TLS configuration.
		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.TOKEN_INTROSPECTION);
	}
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {
		
		ServletLogUtility.log(ProviderLoggers.TOKEN_INTROSPECTION, servletRequest);
		
		try {
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);
			
			// Runs before processing so that the handler sees any certificate the extractor puts
			// on httpRequest.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);
			
			HTTPResponse httpResponse = handler.process(httpRequest);
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
			
		} catch (Exception e) {
			ProviderLoggers.TOKEN_INTROSPECTION.error("[OP6503] {}", e.getMessage(), e);
			// On any failure only a 500 status is set; no error body is written.
			servletResponse.setStatus(500);
		}
	}
}
