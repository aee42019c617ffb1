/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.device;


import com.nimbusds.oauth2.sdk.ErrorObject;


/**
 * Token errors of a pending back-channel (device or CIBA) authorisation
 * (RFC 8628, section 3.5).
 */
public final class DeviceAuthorizationGrantError {


	/**
	 * The authorisation is still pending.
	 */
	public static final ErrorObject AUTHORIZATION_PENDING = new ErrorObject("authorization_pending", "Authorization pending", 400);


	/**
	 * The code expired.
	 */
	public static final ErrorObject EXPIRED_TOKEN = new ErrorObject("expired_token", "Expired token", 400);


	/**
	 * Prevents instantiation.
	 */
	private DeviceAuthorizationGrantError() {}
}
