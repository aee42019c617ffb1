package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;

import java.util.Set;

/**
 * JOSE constants.
 *
 * @see JOSEUtils
 */
public final class JOSEConstants {


	/**
	 * The {@code none} JWS algorithm, for unsecured (plain) JWTs.
	 */
	public static final JWSAlgorithm NONE_JWS_ALG = new JWSAlgorithm(Algorithm.NONE.getName());


	/**
	 * The JWS algorithms with a public / private key pair: RSA, EC and
	 * EdDSA.
	 */
	public static final Set<JWSAlgorithm> PUB_PRIV_JWS_ALG_FAMILY = JWSAlgorithm.Family.SIGNATURE;


	/**
	 * Prevents instantiation.
	 */
	private JOSEConstants() {}
}
