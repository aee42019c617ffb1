/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.validators;


import com.nimbusds.jose.JOSEObjectType;


/**
 * Validator of logout tokens (OpenID Connect Back-Channel Logout 1.0).
 * Only the explicit JWT type is used by this program.
 */
public class LogoutTokenValidator {


	/**
	 * The explicit JWT type of logout tokens, {@code logout+jwt}.
	 */
	public static final JOSEObjectType TYPE = new JOSEObjectType("logout+jwt");
}
