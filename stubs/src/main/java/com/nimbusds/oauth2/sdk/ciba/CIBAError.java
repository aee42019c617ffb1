/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.ciba;


import com.nimbusds.oauth2.sdk.ErrorObject;


/**
 * CIBA authentication error codes (OpenID CIBA Core, section 13).
 */
public final class CIBAError {


	/**
	 * The end-user of the hint is not known.
	 */
	public static final ErrorObject UNKNOWN_USER_ID =
		new ErrorObject("unknown_user_id", "Unknown user ID", 400);


	/**
	 * The binding message is invalid or unacceptable.
	 */
	public static final ErrorObject INVALID_BINDING_MESSAGE =
		new ErrorObject("invalid_binding_message", "Invalid binding message", 400);


	/**
	 * A user code is required but missing.
	 */
	public static final ErrorObject MISSING_USER_CODE =
		new ErrorObject("missing_user_code", "Missing user code", 400);


	/**
	 * Prevents public instantiation.
	 */
	private CIBAError() { }
}
