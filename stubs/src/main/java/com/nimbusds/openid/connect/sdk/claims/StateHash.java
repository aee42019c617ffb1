/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.id.State;


/**
 * State hash, the {@code s_hash} claim (Financial-grade API, part 2).
 */
public final class StateHash extends HashClaim {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new state hash with the specified value.
	 *
	 * @param value The hash value. Must not be {@code null}.
	 */
	public StateHash(final String value) {

		super(value);
	}


	/**
	 * Computes the state hash for the specified state.
	 *
	 * @param value The state. Must not be {@code null}.
	 * @param alg   The JWS algorithm of the ID token. Must not be
	 *              {@code null}.
	 * @param crv   The curve for EdDSA, {@code null} if not specified.
	 *
	 * @return The hash, {@code null} if the JWS algorithm is not
	 *         supported.
	 */
	public static StateHash compute(final State value, final JWSAlgorithm alg, final Curve crv) {

		String hash = computeValue(value, alg, crv);
		return hash == null ? null : new StateHash(hash);
	}
}
