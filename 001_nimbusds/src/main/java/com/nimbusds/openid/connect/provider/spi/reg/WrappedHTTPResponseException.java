package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exception carrying an HTTP response that is to be returned to the
 * client as it is.
 */
public class WrappedHTTPResponseException extends Exception {


	/**
	 * The HTTP response.
	 */
	private final HTTPResponse httpResponse;


	/**
	 * Creates a new wrapped HTTP response exception.
	 *
	 * @param message      The message, for logging, {@code null} if not
	 *                     specified.
	 * @param httpResponse The HTTP response. Must not be {@code null}.
	 */
	public WrappedHTTPResponseException(final @Nullable String message, final HTTPResponse httpResponse) {
		// The message may be null. It serves logging only and is separate from the response sent
		// to the client.
		super(message);
		// A null response throws NullPointerException here, so getHTTPResponse never returns null.
		this.httpResponse = Objects.requireNonNull(httpResponse);
	}


	/**
	 * Returns the HTTP response.
	 *
	 * @return The HTTP response.
	 */
	public HTTPResponse getHTTPResponse() {
		return httpResponse;
	}
}
