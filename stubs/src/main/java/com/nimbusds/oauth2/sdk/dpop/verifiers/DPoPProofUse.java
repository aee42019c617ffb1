/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


import com.nimbusds.oauth2.sdk.id.JWTID;
import net.jcip.annotations.Immutable;


/**
 * A use of a DPoP proof, for single-use checking: the proof issuer, its
 * JWT ID and the maximum proof age, which bounds how long the use must be
 * remembered.
 */
@Immutable
public final class DPoPProofUse {


	/**
	 * The proof issuer.
	 */
	private final DPoPIssuer issuer;


	/**
	 * The proof JWT ID.
	 */
	private final JWTID jti;


	/**
	 * The maximum proof age, in seconds.
	 */
	private final long maxAge;


	/**
	 * Creates a new DPoP proof use.
	 *
	 * @param issuer The proof issuer. Must not be {@code null}.
	 * @param jti    The proof JWT ID. Must not be {@code null}.
	 * @param maxAge The maximum proof age, in seconds.
	 */
	public DPoPProofUse(final DPoPIssuer issuer, final JWTID jti, final long maxAge) {

		if (issuer == null || jti == null) {
			throw new IllegalArgumentException("The issuer and JWT ID must not be null");
		}
		this.issuer = issuer;
		this.jti = jti;
		this.maxAge = maxAge;
	}


	/**
	 * Returns the proof issuer.
	 *
	 * @return The issuer.
	 */
	public DPoPIssuer getIssuer() {

		return issuer;
	}


	/**
	 * Returns the proof JWT ID.
	 *
	 * @return The JWT ID.
	 */
	public JWTID getJWTID() {

		return jti;
	}


	/**
	 * Returns the maximum proof age.
	 *
	 * @return The maximum age, in seconds.
	 */
	public long getMaxAge() {

		return maxAge;
	}
}
