/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


import com.nimbusds.oauth2.sdk.id.Identifier;
import net.jcip.annotations.Immutable;


/**
 * The issuer of DPoP proofs, such as a client ID, which scopes the JWT IDs
 * of its proofs for replay detection.
 */
@Immutable
public final class DPoPIssuer extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new DPoP proof issuer.
	 *
	 * @param value The issuer value. Must not be {@code null} or blank.
	 */
	public DPoPIssuer(final String value) {

		super(value);
	}


	/**
	 * Creates a new DPoP proof issuer from an identifier, such as a
	 * client ID.
	 *
	 * @param value The identifier. Must not be {@code null}.
	 */
	public DPoPIssuer(final Identifier value) {

		super(value.getValue());
	}
}
