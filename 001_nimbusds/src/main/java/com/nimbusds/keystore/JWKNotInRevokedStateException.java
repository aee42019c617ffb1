package com.nimbusds.keystore;

/**
 * JWK not in revoked state exception.
 */
public class JWKNotInRevokedStateException extends Exception {
	
	
	/**
	 * Keep this value stable for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 */
	public JWKNotInRevokedStateException() {
		// This is raised when removal targets a key that is not revoked, because only revoked keys
		// may be removed.
		super("JWK must be in revoked state");
	}
}
