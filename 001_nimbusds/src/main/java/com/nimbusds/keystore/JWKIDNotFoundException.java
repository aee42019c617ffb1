package com.nimbusds.keystore;

/**
 * Could not find the JWK to be updated exception.
 */
public class JWKIDNotFoundException extends Exception {
	
	
	/**
	 * Keep this value stable for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 */
	public JWKIDNotFoundException() {
		// The message is fixed, so the missing kid must be reported by the caller if it is needed.
		super("JWK kid (key ID) not found");
	}
}
