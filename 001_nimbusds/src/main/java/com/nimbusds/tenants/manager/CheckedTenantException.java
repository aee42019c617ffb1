package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.ErrorObject;

/**
 * Checked tenant exception, with the error object for the HTTP response to
 * the request that caused it.
 */
public abstract class CheckedTenantException extends Exception {


	/**
	 * Creates a new checked tenant exception.
	 *
	 * @param message The message.
	 */
	protected CheckedTenantException(final String message) {
		// Only the message is kept. Each subclass maps it to the error object for the response.
		super(message);
	}


	/**
	 * Returns the error object for the HTTP response.
	 *
	 * @return The error object.
	 */
	public abstract ErrorObject toErrorObject();
}
