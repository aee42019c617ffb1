package com.nimbusds.keystore;

/**
 * Static JWK set exception. Indicates that modifications to a static
 * and / or PKCS#11 JWK set are prohibited.
 */
public class StaticJWKSetException extends Exception {
	
	
	/**
	 * Keep this value stable for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 *
	 * @param ctx The key store context.
	 */
	public StaticJWKSetException(final Context ctx) {
		
		// The message does not separate static from PKCS#11, and it uses the enum name of the
		// context.
		super("The " + ctx.name() + " context is configured with a static and / or PKCS#11 JWK set, modifications are disabled");
	}
}
