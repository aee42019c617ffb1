/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


/**
 * Device secret hash, the {@code ds_hash} claim (OpenID Connect Native SSO for Mobile Apps 1.0).
 */
public final class DeviceSecretHash extends HashClaim {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new device secret hash with the specified value.
	 *
	 * @param value The hash value. Must not be {@code null}.
	 */
	public DeviceSecretHash(final String value) {

		super(value);
	}
}
