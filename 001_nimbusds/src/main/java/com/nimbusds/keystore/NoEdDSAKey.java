package com.nimbusds.keystore;


import net.jcip.annotations.Immutable;


/**
 * Option indicating that no EdDSA (Ed25519) key should be generated or
 * rotated in the OpenID provider / authorisation server JWK set. Use it for
 * deployments with clients that can't parse Octet Key Pair (OKP) JWKs.
 */
@Immutable
public final class NoEdDSAKey implements Option {


	/**
	 * The single instance of this stateless option.
	 */
	public static final NoEdDSAKey INSTANCE = new NoEdDSAKey();


	/**
	 * Prevents public instantiation.
	 */
	private NoEdDSAKey() {}
}
