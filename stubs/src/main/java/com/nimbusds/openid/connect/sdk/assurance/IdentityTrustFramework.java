/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Identity trust framework, an item of the {@code trust_frameworks_supported} OpenID provider metadata (OpenID Connect for Identity Assurance 1.0).
 */
public final class IdentityTrustFramework extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new trust framework.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public IdentityTrustFramework(final String value) {

		super(value);
	}
}
