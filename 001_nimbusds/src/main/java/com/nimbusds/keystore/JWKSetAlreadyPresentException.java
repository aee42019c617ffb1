package com.nimbusds.keystore;

/**
 * JWK set already present exception.
 */
public class JWKSetAlreadyPresentException extends Exception {
	
	
	/**
	 * Keep this value stable for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new exception.
	 *
	 * @param ctx The context.
	 */
	public JWKSetAlreadyPresentException(final Context ctx) {
		
		// The message uses the enum name, such as OP, rather than the lower case toString form.
		super("An active JWK set for the " + ctx.name() + " context is already present in the keystore");
	}
}
