/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.nativesso;


import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.token.Token;


/**
 * Device secret as a token, for example the token of a revocation request
 * with {@code token_type_hint=device_secret} (OpenID Connect Native SSO
 * for Mobile Apps 1.0).
 */
public class DeviceSecretToken extends Token {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new device secret token.
	 *
	 * @param deviceSecret The device secret. Must not be {@code null}.
	 */
	public DeviceSecretToken(final DeviceSecret deviceSecret) {

		super(deviceSecret.getValue());
	}


	/**
	 * Returns the {@code device_secret} JSON object member.
	 *
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("device_secret", getValue());
		return o;
	}
}
