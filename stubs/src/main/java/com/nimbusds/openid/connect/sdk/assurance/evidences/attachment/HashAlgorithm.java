/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance.evidences.attachment;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Hash algorithm of attachment digests, an item of the {@code digest_algorithms_supported} OpenID provider metadata (OpenID Connect for Identity Assurance 1.0), as named in the IANA Named Information Hash Algorithm Registry.
 */
public final class HashAlgorithm extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new hash algorithm.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public HashAlgorithm(final String value) {

		super(value);
	}
}
