package com.nimbusds.openid.connect.provider.authz.compat;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/**
 * Servlet response wrapper to capture output.
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {


	/**
	 * Nothing written through this wrapper reaches the wrapped response; the content is only read
	 * back through toString.
	 */
	private final CharArrayWriter output = new CharArrayWriter();


	/**
	 * Bytes written through the output stream, decoded with the response character encoding.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();


	public CharResponseWrapper(final HttpServletResponse servletResponse) {

		super(servletResponse);
	}


	@Override
	public PrintWriter getWriter(){
		// Each call returns a new writer over the same buffer, without auto-flush.
		return new PrintWriter(output);
	}


	@Override
	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			
			// Bytes are kept as written and decoded with the response character encoding on read.
			@Override
			public void write(int i) {
				bytes.write(i);
			}

			// Writes go to memory and never block.
			@Override
			public boolean isReady() { return true; }

			@Override
			public void setWriteListener(final WriteListener writeListener) {}
		};
	}


	@Override
	public String toString(){
		return output.toString() + bytes.toString(Charset.forName(getCharacterEncoding()));			
	}
}
