/*
 * Serves POST requests to the token endpoint, converting each servlet request, passing it to the
 * token request handler and writing back the response. Unlike the revocation servlet, it caps the
 * request body at MAX_ENTITY_BODY_LENGTH, and it can discard client certificates through the TLS
 * configuration. init must run first, because it sets the handler and the certificate extractor.
 */
package com.nimbusds.openid.connect.provider.token;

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
 * OpenID Connect token endpoint servlet.
 */
@ThreadSafe
public class TokenServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * The maximum entity body length.
	 */
	public static final long MAX_ENTITY_BODY_LENGTH = 50000;


	/**
	 * The OpenID Connect token request handler.
	 */
	private TokenRequestHandler handler;

	
	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {

		super.init(servletConfig);

		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());

		handler = providerCtx.getTokenRequestHandler();

		// The certificate header name comes from the handler's TLS configuration, and extractor
		// messages go to the token logger.
		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.TOKEN);
	}

	
	@Override
	public void doPost(final HttpServletRequest servletRequest,
			   final HttpServletResponse servletResponse) {
		
		ServletLogUtility.log(ProviderLoggers.TOKEN, servletRequest);

		try {
			// The body length limit is passed into the conversion, so an oversized body fails
			// there and ends in the 500 branch below.
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest,
				MAX_ENTITY_BODY_LENGTH);

			// When blocking is configured, any certificate already on the request is cleared and
			// proxy headers are ignored, so the handler sees no client certificate at all.
			if (handler.getTLSConfiguration().blockClientX509Certs) {
				httpRequest.setClientX509Certificate(null);
			} else {
				clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);
			}

			HTTPResponse httpResponse = handler.process(httpRequest);
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception e) {

			// Errors escaping the handler are logged with their stack trace and produce a bare 500
			// with no error body.
			ProviderLoggers.TOKEN.error("[OP6300] {}", e.getMessage(), e);
			servletResponse.setStatus(500);
		}
	}
}
