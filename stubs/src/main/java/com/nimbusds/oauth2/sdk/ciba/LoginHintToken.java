/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.oauth2.sdk.id.Identifier;
import net.jcip.annotations.Immutable;


/**
 * CIBA login hint token, {@code login_hint_token} (OpenID CIBA Core,
 * section 7.1).
 */
@Immutable
public final class LoginHintToken extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new login hint token.
	 *
	 * @param value The token value. Must not be {@code null} or blank.
	 */
	public LoginHintToken(final String value) {

		super(value);
	}
}
