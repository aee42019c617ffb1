package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;

import jakarta.servlet.http.HttpServlet;

/**
 * HTTP servlet with client X.509 certificate extractor.
 */
@SuppressWarnings("serial")
public abstract class HttpServletWithClientX509CertificateExtractor extends HttpServlet {


	/**
	 * The HTTP client certificate extractor, {@code null} if not
	 * configured.
	 */
	protected ClientX509CertificateExtractor clientCertExtractor;
}
