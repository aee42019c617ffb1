package com.nimbusds.openid.connect.provider.authz.compat;


import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;


/**
 * HTTP servlet request wrapper with a rewritten body, served to the
 * filters and resources downstream in place of the original body (UTF-8).
 */
public class RewrittenServletRequest extends HttpServletRequestWrapper {
	
	
	/**
	 * The rewritten body.
	 */
	private final byte[] body;
	
	
	/**
	 * Creates a new servlet request with a rewritten body.
	 *
	 * @param servletRequest The original servlet request, must be an
	 *                       HTTP servlet request.
	 * @param body           The rewritten body. Must not be
	 *                       {@code null}.
	 */
	public RewrittenServletRequest(final ServletRequest servletRequest, final String body) {
		// Throws ClassCastException if the request is not an HTTP servlet request.
		super((HttpServletRequest) servletRequest);
		// The body is encoded once as UTF-8, matching the encoding reported by
		// getCharacterEncoding.
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}
	
	
	@Override
	public ServletInputStream getInputStream() {
		
		// Each call gets a fresh stream positioned at the start, so downstream code can read the
		// body more than once.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		
		return new ServletInputStream() {
			
			@Override
			public int read() {
				return in.read();
			}
			
			
			@Override
			public boolean isFinished() {
				// An empty body reports finished immediately.
				return in.available() == 0;
			}
			
			
			@Override
			public boolean isReady() {
				// The bytes are already in memory, so a read never blocks.
				return true;
			}
			
			
			@Override
			public void setReadListener(final ReadListener readListener) {
				// Non-blocking reading with a listener is not supported.
				throw new UnsupportedOperationException();
			}
		};
	}
	
	
	@Override
	public BufferedReader getReader() {
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
	}
	
	
	@Override
	public String getCharacterEncoding() {
		return StandardCharsets.UTF_8.name();
	}
	
	
	@Override
	public int getContentLength() {
		// This is the byte count, not the character count: "é" counts as 2.
		return body.length;
	}
	
	
	@Override
	public long getContentLengthLong() {
		return body.length;
	}
}
