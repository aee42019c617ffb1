package com.nimbusds.authzstore.codecs;


/**
 * Invalid generic code exception: the code is malformed or its HMAC doesn't
 * verify.
 */
public class InvalidGenericCodeException extends Exception {


	/**
	 * A fixed serial version, as for any serialisable Exception subclass.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new invalid generic code exception.
	 *
	 * @param message The message.
	 */
	public InvalidGenericCodeException(final String message) {
		// A checked exception, so callers of decode and verify must deal with a malformed or
		// unverified code.
		super(message);
	}
}
