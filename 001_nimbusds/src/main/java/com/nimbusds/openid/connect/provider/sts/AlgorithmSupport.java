package com.nimbusds.openid.connect.provider.sts;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Common JWS algorithm support.
 */
public abstract class AlgorithmSupport {


	/**
	 * Supported JWS algorithms for signed JWTs.
	 */
	public static final Set<JWSAlgorithm> JWS_ALGS;


	static {
		// Collects every RSA and EC family algorithm, so HMAC and other families are never listed
		// as supported.
		Set<JWSAlgorithm> algs = new HashSet<>();
		algs.addAll(JWSAlgorithm.Family.RSA);
		algs.addAll(JWSAlgorithm.Family.EC);
		// Wrapped as unmodifiable so callers sharing this static set cannot change what is
		// supported.
		JWS_ALGS = Collections.unmodifiableSet(algs);
	}
}
