/*
 * Serves POST requests to the token revocation endpoint. It converts the servlet request into an
 * SDK HTTP request, attaches any client X.509 certificate forwarded by a TLS termination proxy,
 * passes the request to the revocation handler and writes the handler's response back. init must
 * run before doPost, because it sets the handler and the certificate extractor from the shared
 * provider context.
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
 * OpenID Connect token revocation endpoint servlet.
 */
@ThreadSafe
public class TokenRevocationServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * The OpenID Connect token revocation handler.
	 */
	private TokenRevocationHandler handler;


	/**
	 * The handler comes from the provider context stored in the servlet context. The extractor
	 * reads the certificate from the header named in that handler's TLS configuration.
	 */
	@Override
	public void init(final ServletConfig servletConfig)  throws ServletException {

		super.init(servletConfig);

		ProviderContext providerCtx = ProviderContext.from(servletConfig.getServletContext());

		handler = providerCtx.getTokenRevocationHandler();

		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.TOKEN_REVOCATION);
	}


	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		ServletLogUtility.log(ProviderLoggers.TOKEN_REVOCATION, servletRequest);

		// Any exception from conversion, certificate extraction or the handler is logged with its
		// stack trace and answered with a bare 500 status.
		try {
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);

			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

			HTTPResponse httpResponse = handler.process(httpRequest);
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (Exception e) {

			ProviderLoggers.TOKEN_REVOCATION.error("[OP6400] {}", e.getMessage(), e);
			servletResponse.setStatus(500);
		}
	}
}
