/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import java.util.Locale;


/**
 * The hint that identifies the end-user in a CIBA request (OpenID CIBA
 * Core, section 7.1).
 */
public enum CIBAHintType {


	/**
	 * {@code login_hint_token}.
	 */
	LOGIN_HINT_TOKEN,


	/**
	 * {@code id_token_hint}.
	 */
	ID_TOKEN_HINT,


	/**
	 * {@code login_hint}.
	 */
	LOGIN_HINT;


	/**
	 * Returns the parameter name of the hint, for example
	 * {@code login_hint}.
	 */
	@Override
	public String toString() {

		return name().toLowerCase(Locale.ROOT);
	}
}
