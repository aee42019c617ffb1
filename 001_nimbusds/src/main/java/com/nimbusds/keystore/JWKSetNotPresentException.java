package com.nimbusds.keystore;

/**
 * Missing JWK set exception.
 */
public class JWKSetNotPresentException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 */
	public JWKSetNotPresentException() {
		super("A current JWK set must be present");
	}
}
