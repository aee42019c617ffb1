/*
 * Receives CIBA POST requests, turns each into an SDK HTTP request, attaches any client
 * certificate forwarded by a TLS-terminating proxy, and hands it to the initial CIBA request
 * processor taken from the provider context. The processor's HTTP response is written back to the
 * servlet response. init must run before doPost, since it sets both the processor and the
 * certificate extractor.
 */
package com.nimbusds.openid.connect.provider.ciba.endpoint;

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
 * Client-initiated backchannel authentication (CIBA) endpoint servlet.
 *
 * <p>Handles only the OpenID Provider mode: no Relying Party (authentication
 * device) mode.
 */
@ThreadSafe
public class CIBAServlet extends HttpServletWithClientX509CertificateExtractor {
	
	
	/**
	 * The processor for initial CIBA requests.
	 */
	private InitialCIBARequestProcessor handler;
	
	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
		
		super.init(servletConfig);
		
		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());
		
		handler = providerCtx.getInitialCIBARequestProcessor();

		// The extractor reads the certificate from the header named in the processor's TLS
		// configuration, so the processor must be obtained first.
		this.clientCertExtractor = new ClientX509CertificateExtractor(
				handler.getTLSConfiguration().clientX509CertHeader,
				ProviderLoggers.CIBA);
	}
	
	
	/**
	 * The maximum length (50 000 bytes) of the HTTP request entity body.
	 */
	public static final long MAX_ENTITY_BODY_LENGTH = 50000L;
	
	
	@Override
	public void doPost(final HttpServletRequest servletRequest,
			   final HttpServletResponse servletResponse) {
		
		ServletLogUtility.log(ProviderLoggers.CIBA, servletRequest);
		
		try {
			// The body read is capped at MAX_ENTITY_BODY_LENGTH bytes; any failure here falls to
			// the catch block.
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, MAX_ENTITY_BODY_LENGTH);
			
			// This runs before processing so the processor sees a certificate passed on by the
			// proxy.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

			HTTPResponse httpResponse = handler.process(httpRequest);
			
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
			
		} catch (Exception e) {
			
			ProviderLoggers.CIBA.error("[OP6730] {}", e.getMessage(), e);
			// Only the 500 status is set; no error body is written.
			servletResponse.setStatus(500);
		}
	}
}
