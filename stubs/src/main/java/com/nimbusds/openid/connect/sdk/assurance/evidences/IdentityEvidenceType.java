/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance.evidences;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Identity evidence type, an item of the {@code evidence_supported} OpenID provider metadata (OpenID Connect for Identity Assurance 1.0).
 */
public final class IdentityEvidenceType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new evidence type.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public IdentityEvidenceType(final String value) {

		super(value);
	}
}
