/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.http;


import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.URLUtils;


/**
 * HTTP request: method, URL with query string, headers, body, and the
 * client's X.509 certificate and IP address where received.
 */
@NotThreadSafe
public class HTTPRequest extends HTTPMessage {


	/**
	 * HTTP request method.
	 */
	public enum Method {

		/** GET. */
		GET,

		/** POST. */
		POST,

		/** PUT. */
		PUT,

		/** DELETE. */
		DELETE
	}


	/**
	 * The method.
	 */
	private final Method method;


	/**
	 * The URL, with query string if any.
	 */
	private URL url;


	/**
	 * The client X.509 certificate, {@code null} if none.
	 */
	private X509Certificate clientX509Certificate;


	/**
	 * The client IP address, {@code null} if not known.
	 */
	private String clientIPAddress;


	/**
	 * Creates a new HTTP request.
	 *
	 * @param method The method. Must not be {@code null}.
	 * @param url    The URL. Must not be {@code null}.
	 */
	public HTTPRequest(final Method method, final URL url) {
		if (method == null || url == null) {
			throw new IllegalArgumentException("The method and URL must not be null");
		}
		this.method = method;
		this.url = url;
	}


	/**
	 * Creates a new HTTP request.
	 *
	 * @param method The method. Must not be {@code null}.
	 * @param uri    The URI. Must not be {@code null}.
	 */
	public HTTPRequest(final Method method, final URI uri) {
		this(method, toURL(uri));
	}


	/**
	 * Converts a URI to a URL.
	 */
	private static URL toURL(final URI uri) {
		try {
			return uri.toURL();
		} catch (MalformedURLException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid URL: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the method.
	 *
	 * @return The method.
	 */
	public Method getMethod() {
		return method;
	}


	/**
	 * Returns the URL, with query string if any.
	 *
	 * @return The URL.
	 */
	public URL getURL() {
		return url;
	}


	/**
	 * Returns the URI, with query string if any.
	 *
	 * @return The URI.
	 */
	public URI getURI() {
		try {
			return url.toURI();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	/**
	 * Ensures the request has the specified method.
	 *
	 * @param expected The expected method.
	 *
	 * @throws ParseException If the method differs.
	 */
	public void ensureMethod(final Method expected)
		throws ParseException {
		if (method != expected) {
			throw new ParseException("The HTTP request method must be " + expected);
		}
	}


	/**
	 * Returns the parameters of the URL query string.
	 *
	 * @return The parameters, empty map if none.
	 */
	public Map<String,List<String>> getQueryStringParameters() {
		return URLUtils.parseParameters(url.getQuery());
	}


	/**
	 * Returns the parameters of a form-encoded body; other bodies have
	 * none.
	 *
	 * @return The parameters, empty map if none.
	 */
	public Map<String,List<String>> getBodyAsFormParameters() {
		// This stub parses any body, whatever its content type. The library first requires an
		// application/x-www-form-urlencoded content type and throws ParseException otherwise.
		return URLUtils.parseParameters(getBody());
	}


	/**
	 * Returns the {@code Authorization} header value.
	 *
	 * @return The value, {@code null} if not set.
	 */
	public String getAuthorization() {
		return getHeaderValue("Authorization");
	}


	/**
	 * Sets the {@code Authorization} header value.
	 *
	 * @param value The value, {@code null} to remove.
	 */
	public void setAuthorization(final String value) {
		setHeader("Authorization", value);
	}


	/**
	 * Returns the {@code Accept} header value.
	 *
	 * @return The value, {@code null} if not set.
	 */
	public String getAccept() {
		return getHeaderValue("Accept");
	}


	/**
	 * Returns the DPoP proof of the {@code DPoP} header (RFC 9449).
	 *
	 * @return The DPoP proof, {@code null} if not set or not a signed JWT.
	 */
	public SignedJWT getDPoP() {
		String value = getHeaderValue("DPoP");
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return SignedJWT.parse(value.trim());
		} catch (java.text.ParseException e) {
			return null;
		}
	}


	/**
	 * Returns the DPoP proof of the {@code DPoP} header (RFC 9449),
	 * failing on one that is not a signed JWT.
	 *
	 * @return The DPoP proof, {@code null} if not set.
	 *
	 * @throws ParseException If the header is not a signed JWT.
	 */
	public SignedJWT getPoPWithException()
		throws ParseException {
		String value = getHeaderValue("DPoP");
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return SignedJWT.parse(value.trim());
		} catch (java.text.ParseException e) {
			throw new ParseException("Invalid DPoP header: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the client X.509 certificate received with the request.
	 *
	 * @return The certificate, {@code null} if none.
	 */
	public X509Certificate getClientX509Certificate() {
		return clientX509Certificate;
	}


	/**
	 * Sets the client X.509 certificate received with the request.
	 *
	 * @param cert The certificate, {@code null} if none.
	 */
	public void setClientX509Certificate(final X509Certificate cert) {
		this.clientX509Certificate = cert;
	}


	/**
	 * Returns the client IP address.
	 *
	 * @return The IP address, {@code null} if not known.
	 */
	public String getClientIPAddress() {
		return clientIPAddress;
	}


	/**
	 * Sets the client IP address.
	 *
	 * @param clientIPAddress The IP address, {@code null} if not known.
	 */
	public void setClientIPAddress(final String clientIPAddress) {
		this.clientIPAddress = clientIPAddress;
	}
}
