package com.nimbusds.openid.connect.provider.spi.subjects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Login hint resolution exception, thrown by a {@link LoginHintResolver}
 * when the hint couldn't be resolved to a subject.
 */
public class LoginHintResolveException extends Exception {


	/**
	 * Creates a new login hint resolution exception.
	 *
	 * @param message The message, {@code null} if not specified.
	 */
	public LoginHintResolveException(final @Nullable String message) {
		// A null message is allowed, so getMessage may return null.
		super(message);
	}
}
