/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance.evidences;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Identity verification method, an item of the {@code documents_methods_supported} and {@code id_documents_verification_methods_supported} OpenID provider metadata (OpenID Connect for Identity Assurance 1.0).
 */
public final class IdentityVerificationMethod extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new verification method.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public IdentityVerificationMethod(final String value) {

		super(value);
	}
}
