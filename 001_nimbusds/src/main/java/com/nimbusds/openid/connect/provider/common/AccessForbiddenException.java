package com.nimbusds.openid.connect.provider.common;

/**
 * Exception thrown by an OpenID Provider interface to convey that access is
 * forbidden.
 */
@SuppressWarnings("serial")
public class AccessForbiddenException extends Exception {


	/**
	 * Creates a new forbidden exception with the specified description.
	 *
	 * @param message The exception message. Must not be {@code null}.
	 */
	public AccessForbiddenException(final String message) {

		// The message is passed through unchanged as the exception message.
		super(message);
	}
}
