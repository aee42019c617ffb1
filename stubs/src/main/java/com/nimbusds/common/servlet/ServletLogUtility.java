/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.servlet;


import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

import com.nimbusds.common.log.LogSanitizer;


/**
 * Logging of incoming servlet requests.
 */
public final class ServletLogUtility {


	/**
	 * Logs the method, URL, remote address and content type of an
	 * incoming HTTP request at TRACE level. Values from the client are
	 * sanitised.
	 *
	 * @param log     The logger. Must not be {@code null}.
	 * @param request The HTTP request. Must not be {@code null}.
	 */
	public static void log(final Logger log, final HttpServletRequest request) {

		if (! log.isTraceEnabled()) {
			return;
		}

		String url = request.getRequestURL().toString();

		if (request.getQueryString() != null) {
			url += "?" + request.getQueryString();
		}

		log.trace("HTTP request: method={} url={} remote_addr={} content_type={}",
			request.getMethod(),
			LogSanitizer.sanitize(url),
			request.getRemoteAddr(),
			LogSanitizer.sanitize(request.getContentType()));
	}


	/**
	 * Prevents instantiation.
	 */
	private ServletLogUtility() {}
}
