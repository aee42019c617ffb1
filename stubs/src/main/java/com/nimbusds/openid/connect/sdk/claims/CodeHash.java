/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.AuthorizationCode;


/**
 * Authorisation code hash, the {@code c_hash} claim (OpenID Connect Core 1.0, section 3.3.2.11).
 */
public final class CodeHash extends HashClaim {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new code hash with the specified value.
	 *
	 * @param value The hash value. Must not be {@code null}.
	 */
	public CodeHash(final String value) {

		super(value);
	}


	/**
	 * Computes the code hash for the specified authorisation code.
	 *
	 * @param value The authorisation code. Must not be {@code null}.
	 * @param alg   The JWS algorithm of the ID token. Must not be
	 *              {@code null}.
	 * @param crv   The curve for EdDSA, {@code null} if not specified.
	 *
	 * @return The hash, {@code null} if the JWS algorithm is not
	 *         supported.
	 */
	public static CodeHash compute(final AuthorizationCode value, final JWSAlgorithm alg, final Curve crv) {

		String hash = computeValue(value, alg, crv);
		return hash == null ? null : new CodeHash(hash);
	}
}
