package com.nimbusds.keystore;

/**
 * Parallel JWK set modification attempt exception.
 */
public class ConcurrentJWKSetModificationException extends Exception {
	
	
	/**
	 * The exception is Serializable through Exception, so keep this version stable unless the
	 * serialized form changes.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 */
	public ConcurrentJWKSetModificationException() {
		// The message tells the caller the conflict is transient and the operation can simply be
		// retried.
		super("Concurrent JWK set modification, try again");
	}
}
