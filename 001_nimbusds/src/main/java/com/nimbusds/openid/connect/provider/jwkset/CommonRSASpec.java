package com.nimbusds.openid.connect.provider.jwkset;


import java.util.Set;


/**
 * RSA key specification common to the OpenID provider / authorisation
 * server and the federation entity JWK sets.
 */
public final class CommonRSASpec {


	/**
	 * The supported bit sizes of generated RSA keys: 2048, 3072 and 4096.
	 */
	public static final Set<Integer> RSA_KEY_BIT_SIZES = Set.of(2048, 3072, 4096);


	/**
	 * The minimum bit size of an RSA key, 2048 bits (RFC 7518, section
	 * 3.3).
	 */
	public static final int MIN_RSA_KEY_BIT_SIZE = 2048;


	/**
	 * The error message for an unsupported RSA key size.
	 */
	public static final String UNSUPPORTED_RSA_KEY_SIZE_MESSAGE = "The RSA key size must be 2048, 3072 or 4096 bits";


	/**
	 * Prevents instantiation.
	 */
	private CommonRSASpec() {}
}
