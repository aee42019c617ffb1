/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import net.jcip.annotations.Immutable;


/**
 * Access token of unknown type, e.g. one received for introspection,
 * revocation or exchange. Equal to any access token with the same value.
 */
@Immutable
public class TypelessAccessToken extends AccessToken {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new typeless access token.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public TypelessAccessToken(final String value) {
		super(AccessTokenType.UNKNOWN, value, 0L, null, null);
	}


	/**
	 * Not supported: the token type is unknown.
	 *
	 * @throws UnsupportedOperationException Always.
	 */
	@Override
	public String toAuthorizationHeader() {
		throw new UnsupportedOperationException();
	}
}
