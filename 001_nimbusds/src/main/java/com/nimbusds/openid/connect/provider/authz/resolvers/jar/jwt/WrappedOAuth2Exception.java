package com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt;

import java.util.Objects;

/**
 * Unchecked wrapper for an OAuth 2.0 exception (such as an invalid
 * request object or a general exception) raised by a JAR key selector or
 * verifier, to pass it unchanged through the JWT processor, where only
 * JOSE exceptions may be thrown. The JAR processor unwraps it.
 */
public class WrappedOAuth2Exception extends RuntimeException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The wrapped exception.
	 */
	private final Exception wrapped;
	
	
	/**
	 * Creates a new wrapped OAuth 2.0 exception.
	 *
	 * @param wrapped The exception to wrap. Must not be {@code null}.
	 */
	public WrappedOAuth2Exception(final Exception wrapped) {
		// requireNonNull fails with a NullPointerException before getMessage is reached. The
		// message is copied so the wrapper reads the same in logs, and the cause keeps the
		// original stack trace.
		super(Objects.requireNonNull(wrapped).getMessage(), wrapped);
		// Kept as an Exception, so the JAR processor can unwrap it without casting the Throwable
		// cause.
		this.wrapped = wrapped;
	}
	
	
	/**
	 * Returns the wrapped exception.
	 *
	 * @return The wrapped exception.
	 */
	public Exception getWrappedException() {
		return wrapped;
	}
}
