/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.nativesso;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Device secret (OpenID Connect Native SSO for Mobile Apps 1.0).
 */
public final class DeviceSecret extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new device secret with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public DeviceSecret(final String value) {

		super(value);
	}


	/**
	 * Creates a new random value (256 bits, base64url encoded).
	 */
	public DeviceSecret() {

		super(32);
	}
}
