/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import com.nimbusds.oauth2.sdk.ErrorObject;


/**
 * OpenID Connect specific errors of authentication responses (OpenID
 * Connect Core 1.0, section 3.1.2.6).
 */
public final class OIDCError {


	/**
	 * End-user interaction is required.
	 */
	public static final ErrorObject INTERACTION_REQUIRED =
		new ErrorObject("interaction_required", "User interaction required", 302);


	/**
	 * End-user authentication is required.
	 */
	public static final ErrorObject LOGIN_REQUIRED =
		new ErrorObject("login_required", "Login required", 302);


	private OIDCError() { }
}
