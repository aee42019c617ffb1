/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.util.Set;


/**
 * JWK parameter names (RFC 7517, RFC 7518 section 6, RFC 8037).
 */
public final class JWKParameterNames {


	/**
	 * The names of the parameters which are public: the general and
	 * metadata ones and the public key ones; all others ({@code d},
	 * {@code p}, {@code q}, {@code dp}, {@code dq}, {@code qi},
	 * {@code oth}, {@code k}) are private.
	 */
	public static final Set<String> PUBLIC = Set.of(
		"kty", "use", "key_ops", "alg", "kid",
		"x5u", "x5c", "x5t", "x5t#S256",
		"exp", "nbf", "iat", "revoked",
		"n", "e",
		"crv", "x", "y");


	/**
	 * Prevents instantiation.
	 */
	private JWKParameterNames() {}
}
