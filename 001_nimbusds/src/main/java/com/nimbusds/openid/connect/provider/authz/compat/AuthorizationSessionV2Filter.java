/*
 * Rewrites /authz-session V3 JSON replies into the older V2 form after the rest of the chain has
 * run. Downstream output goes into a capturing wrapper, and then the filter decides what reaches
 * the real response. Non-200 replies, non-JSON bodies, and JSON whose "type" is neither "response"
 * nor "error" are copied through unchanged. A "response" message becomes an empty redirect with a
 * Location header. An "error" message becomes the same JSON without its "type" member, sent with
 * status 220.
 */
package com.nimbusds.openid.connect.provider.authz.compat;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.messages.out.DecoratedAuthorizationResponse;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Compatibility filter rewriting /authz-session V3 response and error
 * messages to V2.
 *
 * @deprecated Compatibility with the /authz-session V2 API only.
 */
@Deprecated
public class AuthorizationSessionV2Filter implements Filter {


	/**
	 * Message types to be rewritten to V2.
	 */
	public static final List<String> FILTERED_MESSAGE_TYPES = Arrays.asList("response", "error");


	@Override
	public void init(final FilterConfig filterConfig) {

		ProviderLoggers.AUTHZ.info("[OP2503] Initialized /authz-session/v2 compatibility filter");
	}


	@Override
	public void doFilter(final ServletRequest servletRequest,
			     final ServletResponse servletResponse,
			     final FilterChain filterChain)
		throws IOException, ServletException {

		ProviderLoggers.AUTHZ.trace("[OP2500] Invoked authz session V2 filter with HTTP {} request", ((HttpServletRequest)servletRequest).getMethod());

		final CharResponseWrapper responseWrapper = new CharResponseWrapper((HttpServletResponse) servletResponse);

		// Passing the wrapper means nothing downstream reaches the client directly; this filter
		// alone writes the final body.
		filterChain.doFilter(servletRequest, responseWrapper);

		responseWrapper.getOutputStream().flush();

		// The captured text joins writer output and stream bytes decoded with the response
		// encoding, so either way of writing is picked up.
		String content = responseWrapper.toString();

		PrintWriter out = servletResponse.getWriter();

		// The status is read after the chain ran, so only successful replies are candidates for
		// rewriting.
		if (((HttpServletResponse)servletResponse).getStatus() != HttpServletResponse.SC_OK) {
			out.write(content);
			return;
		}

		ProviderLoggers.AUTHZ.trace("[OP2502] Authz session V2 filter: Content-Type: {}", servletResponse.getContentType());

		// Filter only JSON bodies
		if (! StringUtils.startsWithIgnoreCase(servletResponse.getContentType(), "application/json")) {
			out.write(content);
			return;
		}

		JSONObject jsonObject;
		try {
			jsonObject = JSONObjectUtils.parse(content);
		} catch (ParseException e) {
			// A 200 JSON reply that is not a JSON object is treated as an I/O failure, not passed
			// through.
			throw new IOException("Unexpected JSON output: " + e.getMessage());
		}

		String msgType = (String) jsonObject.get("type");

		// A missing "type" gives null, which the list does not contain, so such bodies pass
		// through unchanged.
		if (! FILTERED_MESSAGE_TYPES.contains(msgType)) {
			// No rewrite required
			out.write(content);
			return;
		}

		ProviderLoggers.AUTHZ.trace("[OP2501] Rewriting authz session V3 {} message to V2", msgType);

		switch (msgType) {
			case "response":

				DecoratedAuthorizationResponse authzResponse;
				try {
					authzResponse = DecoratedAuthorizationResponse.parse(jsonObject);
				} catch (ParseException e) {
					throw new ServletException("Unexpected authorization response: " + e.getMessage());
				}

				String queryString = ((HttpServletRequest)servletRequest).getQueryString();

				// StringUtils.contains returns false for a null query string, so requests without
				// a query get the 302 redirect.
				boolean respondWith204 = StringUtils.contains(queryString, "ajax=true");
				if (respondWith204) {
					responseWrapper.setStatus(HttpServletResponse.SC_NO_CONTENT);
				} else {
					responseWrapper.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				}
				// No body is written in this branch; the V2 client reads the result only from the
				// Location header.
				responseWrapper.setContentLength(0);
				// The Location is the wrapped authorization response rendered as a URI, for
				// example the redirect URI with its response parameters attached.
				responseWrapper.setHeader("Location", authzResponse.getWrappedAuthorizationResponse().toURI().toString());
				if (authzResponse.getSubjectSID() != null) {
					responseWrapper.setHeader("Subject-Session-ID", authzResponse.getSubjectSID().toString());
				}
				break;

			case "error":
				responseWrapper.setStatus(220);
				jsonObject.remove("type");
				content = JSON.toJSON(jsonObject);
				// The length is counted in bytes of the response encoding, not in characters; a
				// body containing "é" counts it as 2 under UTF-8.
				responseWrapper.setContentLength(content.getBytes(servletResponse.getCharacterEncoding()).length);
				responseWrapper.setContentType("application/json");
				out.write(content);
				break;

			default:
				// Reached only if FILTERED_MESSAGE_TYPES gains a type that has no case here.
				throw new ServletException("Unexpected message type: " + msgType);
		}
	}


	@Override
	public void destroy() {

	}
}
