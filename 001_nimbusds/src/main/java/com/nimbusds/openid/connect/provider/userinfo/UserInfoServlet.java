/*
 * Serves the UserInfo endpoint as a servlet that accepts only GET and POST. It converts each
 * request to an SDK request, attaches any client certificate forwarded by a TLS-terminating proxy,
 * and passes it to the shared handler, whose response is copied back. init must run first because
 * it sets the handler and the certificate extractor that every service call uses.
 */
package com.nimbusds.openid.connect.provider.userinfo;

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
 * OpenID Connect provider UserInfo endpoint. Supports GET and POST requests.
 */
@ThreadSafe
public class UserInfoServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * The handler.
	 */
	private UserInfoRequestHandler handler;
	

	@Override
	public void init(final ServletConfig servletConfig)
		throws ServletException {
	
		super.init(servletConfig);

		// Pick up context
		ProviderContext providerContext = ProviderContext.from(servletConfig.getServletContext());
		handler = providerContext.getUserInfoRequestHandler();

		// Built after the handler is set, since the header carrying proxy-forwarded client
		// certificates is named in the handler's TLS configuration.
		clientCertExtractor = new ClientX509CertificateExtractor(handler.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.USERINFO);
	}


	@Override
	public void service(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		ServletLogUtility.log(ProviderLoggers.USERINFO, servletRequest);

		String method = servletRequest.getMethod();

		// Any other method, such as PUT, gets a bare 405 and never reaches the handler or its
		// error meter.
		if (! method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("POST")) {
			servletResponse.setStatus(405);
			return;
		}

		try {
			// Convert to SDK request
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);

			// Runs before process so the handler sees a proxy-forwarded certificate as part of the
			// request.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

			// Process the request, get SDK response
			HTTPResponse httpResponse = handler.process(httpRequest);

			// Apply response
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);
		} catch (Exception e) {

			// Covers failures in conversion, certificate extraction, processing and applying the
			// response, each counted as a server error before the 500.
			handler.getMeters().serverErrors.mark();

			ProviderLoggers.USERINFO.error("[OP7400] {}", e.getMessage(), e);
			servletResponse.setStatus(500);
		}
	}
}
