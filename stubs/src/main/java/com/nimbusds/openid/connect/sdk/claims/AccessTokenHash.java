/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.oauth2.sdk.token.AccessToken;


/**
 * Access token hash, the {@code at_hash} claim (OpenID Connect Core 1.0, section 3.1.3.6).
 */
public final class AccessTokenHash extends HashClaim {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new access token hash with the specified value.
	 *
	 * @param value The hash value. Must not be {@code null}.
	 */
	public AccessTokenHash(final String value) {

		super(value);
	}


	/**
	 * Computes the access token hash for the specified access token.
	 *
	 * @param value The access token. Must not be {@code null}.
	 * @param alg   The JWS algorithm of the ID token. Must not be
	 *              {@code null}.
	 * @param crv   The curve for EdDSA, {@code null} if not specified.
	 *
	 * @return The hash, {@code null} if the JWS algorithm is not
	 *         supported.
	 */
	public static AccessTokenHash compute(final AccessToken value, final JWSAlgorithm alg, final Curve crv) {

		String hash = computeValue(value, alg, crv);
		return hash == null ? null : new AccessTokenHash(hash);
	}
}
