package com.nimbusds.openid.connect.provider.tls;

import com.cemiltokatli.uricomponent.URIComponent;
import com.nimbusds.jose.util.X509CertUtils;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The client mutual TLS X.509 certificate extractor.
 */
@ThreadSafe
public class ClientX509CertificateExtractor {
	
	
	/**
	 * The name of the request header that passes the client X.509
	 * certificate by TLS termination proxies.
	 */
	private final @Nullable String clientX509CertHeader;
	
	
	/**
	 * The logger.
	 */
	private final Logger logger;
	
	
	/**
	 * Beginning of PEM-encoded certificate with %20 (whitespace) encoding.
	 */
	static final String URL_ENCODED_PEM_BEGIN_MARKER = "-----BEGIN%20CERTIFICATE-----";
	
	
	/**
	 * Beginning of PEM-encoded certificate with + (whitespace) encoding.
	 */
	static final String URL_ENCODED_PEM_BEGIN_MARKER_ALT = "-----BEGIN+CERTIFICATE-----";
	
	
	/**
	 * Creates a new client X.509 certificate extractor.
	 *
	 * @param clientX509CertHeader The HTTP request header name that passes
	 *                             the client X.509 certificate in PEM
	 *                             encoding by TLS termination proxies;
	 *                             {@code null} if not specified.
	 * @param logger               The logger. Must not be {@code null}.
	 */
	public ClientX509CertificateExtractor(final @Nullable String clientX509CertHeader, final Logger logger) {
		this.clientX509CertHeader = clientX509CertHeader;
		this.logger = logger;
	}
	
	
	/**
	 * Extracts the client X.509 certificate (if present) passed by the TLS
	 * termination proxy (if configured).
	 *
	 * @param servletRequest The servlet HTTP request. Must not be
	 *                       {@code null}.
	 * @param httpRequest    The SDK Nimbus HTTP request. Must not be
	 *                       {@code null}.
	 */
	public void extractClientCertificatePassedByTLSTerminationProxy(final HttpServletRequest servletRequest,
									final HTTPRequest httpRequest) {
		
		if (clientX509CertHeader == null) {
			// TLS termination proxy support not configured
			return;
		}
		
		// A certificate that the TLS layer already attached is kept, so the proxy header never
		// overrides a directly presented certificate.
		if (httpRequest.getClientX509Certificate() != null) {
			// Already set by TLS endpoint handling
			return;
		}
		
		String pemEncodedCert = servletRequest.getHeader(clientX509CertHeader);
		
		// A blank header, or the literal "(null)", counts as no certificate. Such values are
		// skipped instead of being logged as parse failures.
		if (StringUtils.isBlank(pemEncodedCert) || "(null)".equals(pemEncodedCert)) {
			// No client cert provided
			return;
		}
		
		X509Certificate cert;
		
		try {
			cert = X509CertUtils.parseWithException(urlDecodeIfRequired(pemEncodedCert));
		} catch (CertificateException e) {
			logger.info("[OP6020] Invalid client X.509 certificate / PEM encoding: {}: pem_string={}", e.getMessage(), pemEncodedCert);
			return;
		}
		
		logger.debug("[OP6021] Extracted client X.509 certificate supplied by TLS termination proxy: iss={} sub={}",
			cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
		
		httpRequest.setClientX509Certificate(cert);
	}
	
	
	/**
	 * Conditionally decodes a PEM-encoded certificate with %20 (whitespace)
	 * or + (whitespace) encoding.
	 *
	 * @param pemEncodedCert The PEM-encoded certificate string.
	 *
	 * @return The PEM-encoded certificate if the {@link #URL_ENCODED_PEM_BEGIN_MARKER %20
	 *         encoding} or {@link #URL_ENCODED_PEM_BEGIN_MARKER_ALT +
	 *         encoding} was used, otherwise the input string unmodified.
	 */
	static String urlDecodeIfRequired(final @Nullable String pemEncodedCert) {
		
		if (pemEncodedCert == null) {
			return null;
		}
		
		// Decoding is applied only when the value starts with the URL-encoded BEGIN marker. This
		// keeps a raw PEM, where a "+" may appear in the Base64 body, from being altered. For
		// example, "-----BEGIN%20CERTIFICATE-----" becomes "-----BEGIN CERTIFICATE-----".
		if (! (pemEncodedCert.startsWith(URL_ENCODED_PEM_BEGIN_MARKER) || pemEncodedCert.startsWith(URL_ENCODED_PEM_BEGIN_MARKER_ALT))) {
			return pemEncodedCert;
		}
		
		return URIComponent.decode(pemEncodedCert);
	}
}
