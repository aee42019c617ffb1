package com.nimbusds.openid.connect.provider.common;

import net.minidev.json.JSONObject;

/**
 * JSON object message received or sent by a web API of the OpenID
 * Provider.
 */
public abstract class WebAPIMessage {


	/**
	 * Returns the JSON object representation of this message.
	 *
	 * @return The JSON object.
	 */
	public abstract JSONObject toJSONObject();


	/**
	 * Returns the JSON object string representation of this message.
	 *
	 * @return The JSON object string.
	 */
	@Override
	public String toString() {

		// Serialises on every call, so subclasses need only implement toJSONObject.
		return toJSONObject().toJSONString();
	}
}
