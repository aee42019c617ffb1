/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;

import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;


import java.net.URI;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * Client update request, a {@code PUT} of the client metadata with the
 * client ID and optional secret to the client configuration endpoint (RFC
 * 7592, section 2.2).
 */
@Immutable
public class ClientUpdateRequest extends ProtectedResourceRequest {



	private final ClientID id;



	private final ClientMetadata metadata;


	private final Secret secret;


	/**
	 * Creates a new client update request.
	 *
	 * @param endpoint    The client configuration endpoint URI. Must not
	 *                    be {@code null}.
	 * @param id          The client ID. Must not be {@code null}.
	 * @param accessToken The registration access token. Must not be
	 *                    {@code null}.
	 * @param metadata    The client metadata. Must not be {@code null}.
	 * @param secret      The client secret, {@code null} if none.
	 */
	public ClientUpdateRequest(final URI endpoint,
				   final ClientID id,
				   final BearerAccessToken accessToken,
				   final ClientMetadata metadata,
				   final Secret secret) {

		super(endpoint, accessToken);

		if (id == null || accessToken == null || metadata == null) {
			throw new IllegalArgumentException("The client ID, access token and metadata must not be null");
		}
		this.id = id;
		this.metadata = metadata;
		this.secret = secret;
	}



	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {

		return id;
	}


	/**
	 * Returns the registration access token.
	 *
	 * @return The access token.
	 */
	public BearerAccessToken getAccessToken() {

		return (BearerAccessToken) super.getAccessToken();
	}


	/**
	 * Returns the client metadata.
	 *
	 * @return The client metadata.
	 */
	public ClientMetadata getClientMetadata() {

		return metadata;
	}


	/**
	 * Returns the client secret.
	 *
	 * @return The client secret, {@code null} if none.
	 */
	public Secret getClientSecret() {

		return secret;
	}


	/**
	 * Returns the HTTP {@code PUT} request.
	 *
	 * @return The HTTP request.
	 */
	public HTTPRequest toHTTPRequest() {

		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.PUT, getEndpointURI());
		httpRequest.setAuthorization(getAccessToken().toAuthorizationHeader());

		JSONObject content = metadata.toJSONObject();
		content.put("client_id", id.getValue());
		if (secret != null) {
			content.put("client_secret", secret.getValue());
		}

		httpRequest.setEntityContentType(ContentType.APPLICATION_JSON);
		httpRequest.setBody(content.toJSONString());
		return httpRequest;
	}
}
