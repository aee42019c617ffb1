package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.openid.connect.provider.common.JOSEConstants;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Selectors of JSON Web Algorithms (JWA) from lists of supported ones.
 */
final class JWASelectors {
	
	
	/**
	 * Selects the first HMAC JWS algorithm from the specified list.
	 *
	 * @param algs The JWS algorithms, {@code null} if none.
	 *
	 * @return The first HMAC JWS algorithm, {@code null} if none.
	 */
	static @Nullable JWSAlgorithm selectFirstHMAC(final @Nullable List<JWSAlgorithm> algs) {
		
		// A null list gives the same result as a list with no match.
		if (algs == null) {
			return null;
		}
		
		// Returns the first match in list order, so the order of the list decides which algorithm
		// is chosen.
		for (JWSAlgorithm alg: algs) {
			// The HMAC family is HS256, HS384 and HS512.
			if (JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
				return alg;
			}
		}
		return null;
	}
	
	
	/**
	 * Selects the first public / private key JWS algorithm from the
	 * specified list.
	 *
	 * @param algs The JWS algorithms, {@code null} if none.
	 *
	 * @return The first public / private key JWS algorithm, {@code null}
	 *         if none.
	 */
	static @Nullable JWSAlgorithm selectFirstPubPriv(final @Nullable List<JWSAlgorithm> algs) {
		
		if (algs == null) {
			return null;
		}
		
		for (JWSAlgorithm alg: algs) {
			if (JOSEConstants.PUB_PRIV_JWS_ALG_FAMILY.contains(alg)) {
				return alg;
			}
		}
		return null;
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private JWASelectors() { }
}
