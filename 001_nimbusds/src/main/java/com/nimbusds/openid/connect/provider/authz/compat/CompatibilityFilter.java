/*
 * Base filter for endpoints whose JSON request format changed. Subclasses supply only rewrite().
 * doFilter reads a JSON request body, parses it as an object, hands it to rewrite, and forwards a
 * RewrittenServletRequest carrying the serialized result. Requests that are not JSON, or whose
 * body is not a JSON object, go down the chain without rewriting.
 */
package com.nimbusds.openid.connect.provider.authz.compat;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import net.minidev.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Compatibility filter to rewrite deprecated endpoint JSON input.
 */
public abstract class CompatibilityFilter implements Filter {


	@Override
	public void init(final FilterConfig filterConfig) {
		// Ignore
	}


	/**
	 * Rewrites the specified JSON input.
	 *
	 * @param jsonRequest The original JSON request.
	 *
	 * @return The rewritten JSON request.
	 */
	public abstract JSONObject rewrite(final JSONObject jsonRequest);


	@Override
	public void doFilter(final ServletRequest servletRequest,
			     final ServletResponse servletResponse,
			     final FilterChain filterChain)
		throws IOException, ServletException {

		// The whole content type is compared, so "application/json; charset=UTF-8" or a null type
		// counts as not JSON.
		if (! StringUtils.equalsIgnoreCase("application/json", servletRequest.getContentType())) {
			// Not JSON
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// The reader is consumed here, which is why a rewritten body must be supplied downstream.
		final String content = IOUtils.toString(servletRequest.getReader());

		final JSONObject jsonRequest;
		try {
			jsonRequest = JSONObjectUtils.parse(content);

		} catch (ParseException e) {
			// Not a JSON object
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		final JSONObject rewrittenJSONReq = rewrite(jsonRequest);

		// Downstream code sees only the rewritten JSON, serialized again, never the original body.
		filterChain.doFilter(new RewrittenServletRequest(servletRequest, JSON.toJSON(rewrittenJSONReq)), servletResponse);
	}


	@Override
	public void destroy() {
		// Ignore
	}
}
