/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Access token type (RFC 6749, section 7.1), compared ignoring case.
 */
@Immutable
public final class AccessTokenType extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Bearer token (RFC 6750).
	 */
	public static final AccessTokenType BEARER = new AccessTokenType("Bearer");


	/**
	 * DPoP-bound token (RFC 9449).
	 */
	public static final AccessTokenType DPOP = new AccessTokenType("DPoP");


	/**
	 * Token type not applicable, e.g. token exchange of non-access tokens
	 * (RFC 8693).
	 */
	public static final AccessTokenType N_A = new AccessTokenType("N_A");


	/**
	 * Unknown token type.
	 */
	public static final AccessTokenType UNKNOWN = new AccessTokenType("unknown");


	/**
	 * Creates a new access token type.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public AccessTokenType(final String value) {
		super(value);
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof AccessTokenType && getValue().equalsIgnoreCase(((AccessTokenType) o).getValue());
	}


	@Override
	public int hashCode() {
		return getValue().toLowerCase().hashCode();
	}
}
