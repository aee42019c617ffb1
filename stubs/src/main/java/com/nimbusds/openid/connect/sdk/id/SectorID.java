/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.id;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Sector identifier, the host component of a client's sector identifier URI or redirection URI (OpenID Connect Core 1.0, section 8.1).
 */
public final class SectorID extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new sector identifier with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public SectorID(final String value) {

		super(value);
	}
}
