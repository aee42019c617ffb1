package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;

/**
 * The context of a subject (end-user) session, such as a web browser
 * session or a native client group session.
 */
@FunctionalInterface
public interface SessionContext {


	/**
	 * Returns the value of the session context.
	 *
	 * @return The value.
	 */
	String value();
}
