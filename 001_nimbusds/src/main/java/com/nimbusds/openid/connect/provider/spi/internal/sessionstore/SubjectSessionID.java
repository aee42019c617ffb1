package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;

/**
 * Subject (end-user) session identifier.
 */
@FunctionalInterface
public interface SubjectSessionID {


	/**
	 * Returns the value of the subject session ID.
	 *
	 * @return The value.
	 */
	String getValue();
}
