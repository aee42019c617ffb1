/*
 * Builds the session data object {"bootstrap": {"client_id": ..., "id_token": ...}} from a client
 * ID and bootstrap token data, copying only the id_token member of the token data's JSON form.
 */
package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.oauth2.sdk.id.ClientID;

import net.minidev.json.JSONObject;

public class SubjectSessionBootstrapDataComposer {


	public static JSONObject compose(final ClientID clientID,
					 final WebSessionBootstrapTokenData tokenData) {

		var bootstrap = new JSONObject();
		bootstrap.put("client_id", clientID.getValue());

		JSONObject tokenDataJSONObject = tokenData.toJSONObject();
		bootstrap.put("id_token", tokenDataJSONObject.get("id_token"));

		var sessionData = new JSONObject();
		sessionData.put("bootstrap", bootstrap);

		return sessionData;
	}


	private SubjectSessionBootstrapDataComposer() { }
}
