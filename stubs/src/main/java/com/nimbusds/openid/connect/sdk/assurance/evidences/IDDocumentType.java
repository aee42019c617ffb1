/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance.evidences;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Identity document type, an item of the {@code id_documents_supported} OpenID provider metadata (OpenID Connect for Identity Assurance 1.0, earlier drafts).
 */
public final class IDDocumentType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new identity document type.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public IDDocumentType(final String value) {

		super(value);
	}
}
