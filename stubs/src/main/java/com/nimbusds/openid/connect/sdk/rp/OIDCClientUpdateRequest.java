/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.rp;


import java.net.URI;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientUpdateRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;


/**
 * OpenID Connect client update request, an HTTP PUT to the client
 * configuration endpoint with the registration access token and the full
 * client metadata, including {@code client_id} and optionally
 * {@code client_secret} (RFC 7592, section 2.2). Immutable.
 */
public class OIDCClientUpdateRequest extends ClientUpdateRequest {


	/**
	 * Creates a new OpenID Connect client update request.
	 *
	 * @param uri          The client configuration URI. Must not be
	 *                     {@code null}.
	 * @param id           The client ID. Must not be {@code null}.
	 * @param accessToken  The registration access token. Must not be
	 *                     {@code null}.
	 * @param metadata     The client metadata. Must not be
	 *                     {@code null}.
	 * @param secret       The client secret, {@code null} if not
	 *                     specified.
	 */
	public OIDCClientUpdateRequest(final URI uri,
				       final ClientID id,
				       final BearerAccessToken accessToken,
				       final OIDCClientMetadata metadata,
				       final Secret secret) {

		super(uri, id, accessToken, metadata, secret);
	}


	/**
	 * Returns the OpenID Connect client metadata.
	 *
	 * @return The client metadata.
	 */
	public OIDCClientMetadata getOIDCClientMetadata() {

		return (OIDCClientMetadata) getClientMetadata();
	}


	/**
	 * Parses an OpenID Connect client update request from an HTTP PUT
	 * request with a bearer registration access token and a JSON object
	 * body.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The update request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCClientUpdateRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		httpRequest.ensureMethod(HTTPRequest.Method.PUT);

		BearerAccessToken accessToken = BearerAccessToken.parse(httpRequest.getAuthorization());

		JSONObject jsonObject = new JSONObject(httpRequest.getBodyAsJSONObject());

		ClientID id = new ClientID(JSONObjectUtils.getNonBlankString(jsonObject, "client_id"));
		jsonObject.remove("client_id");

		Secret secret = null;
		if (jsonObject.get("client_secret") != null) {
			secret = new Secret(JSONObjectUtils.getString(jsonObject, "client_secret"));
		}
		jsonObject.remove("client_secret");

		OIDCClientMetadata metadata = OIDCClientMetadata.parse(jsonObject);

		return new OIDCClientUpdateRequest(httpRequest.getURI(), id, accessToken, metadata, secret);
	}
}
