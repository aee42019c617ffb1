/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.http;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.nimbusds.oauth2.sdk.util.URLUtils;


/**
 * Creates {@link HTTPRequest}s from Jakarta servlet requests and applies
 * {@link HTTPResponse}s to Jakarta servlet responses.
 */
public final class JakartaServletUtils {


	/**
	 * The servlet request attribute of the client certificate chain.
	 */
	private static final String CLIENT_CERT_ATTRIBUTE = "jakarta.servlet.request.X509Certificate";


	/**
	 * Creates an HTTP request from a servlet request, with no limit on the
	 * entity body length.
	 *
	 * @param sr The servlet request. Must not be {@code null}.
	 *
	 * @return The HTTP request.
	 *
	 * @throws IOException If the request couldn't be read or has an
	 *                     unsupported method.
	 */
	public static HTTPRequest createHTTPRequest(final HttpServletRequest sr)
		throws IOException {
		return createHTTPRequest(sr, -1);
	}


	/**
	 * Creates an HTTP request from a servlet request.
	 *
	 * @param sr              The servlet request. Must not be
	 *                        {@code null}.
	 * @param maxEntityLength The maximum entity body length in characters,
	 *                        zero or negative for no limit.
	 *
	 * @return The HTTP request.
	 *
	 * @throws IOException If the request couldn't be read, has an
	 *                     unsupported method or a too long body.
	 */
	public static HTTPRequest createHTTPRequest(final HttpServletRequest sr, final long maxEntityLength)
		throws IOException {

		HTTPRequest.Method method;
		try {
			method = HTTPRequest.Method.valueOf(sr.getMethod().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unsupported HTTP method: " + sr.getMethod());
		}

		String urlString = sr.getRequestURL().toString();
		if (sr.getQueryString() != null) {
			urlString += "?" + sr.getQueryString();
		}

		HTTPRequest request;
		try {
			request = new HTTPRequest(method, new URI(urlString));
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid request URL: " + e.getMessage() + ": " + urlString, e);
		}

		Enumeration<String> headerNames = sr.getHeaderNames();
		while (headerNames != null && headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			List<String> values = Collections.list(sr.getHeaders(name));
			request.setHeader(name, values.toArray(new String[0]));
		}

		request.setClientIPAddress(sr.getRemoteAddr());

		Object certs = sr.getAttribute(CLIENT_CERT_ATTRIBUTE);
		if (certs instanceof X509Certificate[] && ((X509Certificate[]) certs).length > 0) {
			request.setClientX509Certificate(((X509Certificate[]) certs)[0]);
		}

		if (method == HTTPRequest.Method.GET || method == HTTPRequest.Method.DELETE) {
			return request;
		}

		StringBuilder body = new StringBuilder();
		BufferedReader reader = sr.getReader();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			body.append(buf, 0, n);
			if (maxEntityLength > 0 && body.length() > maxEntityLength) {
				throw new IOException("Request entity body is too large, limit is " + maxEntityLength + " chars");
			}
		}

		if (body.length() == 0 && sr.getContentType() != null &&
			sr.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			// The body was already read by the container as form parameters:
			// rebuild it from them, leaving out those of the query string
			Map<String,List<String>> queryParams = URLUtils.parseParameters(sr.getQueryString());
			Map<String,List<String>> formParams = new LinkedHashMap<>();
			for (Map.Entry<String,String[]> en: sr.getParameterMap().entrySet()) {
				List<String> values = new ArrayList<>(List.of(en.getValue()));
				List<String> inQuery = queryParams.get(en.getKey());
				if (inQuery != null) {
					for (String v: inQuery) {
						values.remove(v);
					}
				}
				if (! values.isEmpty()) {
					formParams.put(en.getKey(), values);
				}
			}
			body.append(URLUtils.serializeParameters(formParams));
		}

		if (body.length() > 0) {
			request.setBody(body.toString());
		}
		return request;
	}


	/**
	 * Applies an HTTP response to a servlet response: status, headers and
	 * body.
	 *
	 * @param httpResponse    The HTTP response. Must not be {@code null}.
	 * @param servletResponse The servlet response. Must not be
	 *                        {@code null}.
	 *
	 * @throws IOException If the body couldn't be written.
	 */
	public static void applyHTTPResponse(final HTTPResponse httpResponse, final HttpServletResponse servletResponse)
		throws IOException {

		servletResponse.setStatus(httpResponse.getStatusCode());

		for (Map.Entry<String,List<String>> header: httpResponse.getHeaderMap().entrySet()) {
			boolean first = true;
			for (String value: header.getValue()) {
				if (first) {
					servletResponse.setHeader(header.getKey(), value);
					first = false;
				} else {
					servletResponse.addHeader(header.getKey(), value);
				}
			}
		}

		if (httpResponse.getEntityContentType() != null) {
			servletResponse.setContentType(httpResponse.getEntityContentType().toString());
		}

		if (httpResponse.getBody() != null) {
			servletResponse.setCharacterEncoding("UTF-8");
			PrintWriter writer = servletResponse.getWriter();
			writer.print(httpResponse.getBody());
			writer.close();
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private JakartaServletUtils() {}
}
