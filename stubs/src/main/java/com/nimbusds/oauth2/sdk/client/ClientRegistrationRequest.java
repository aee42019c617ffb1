/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;

import com.nimbusds.oauth2.sdk.ProtectedResourceRequest;


import java.net.URI;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * Client registration request, a {@code POST} of the client metadata as a
 * JSON object with an optional software statement and initial access
 * token (RFC 7591, section 3.1).
 */
@Immutable
public class ClientRegistrationRequest extends ProtectedResourceRequest {



	private final ClientMetadata metadata;


	private final SignedJWT softwareStatement;



	/**
	 * Creates a new client registration request.
	 *
	 * @param endpoint          The registration endpoint URI. Must not be
	 *                          {@code null}.
	 * @param metadata          The client metadata. Must not be
	 *                          {@code null}.
	 * @param softwareStatement The software statement, {@code null} if
	 *                          none.
	 * @param accessToken       The initial access token, {@code null} if
	 *                          none.
	 */
	public ClientRegistrationRequest(final URI endpoint,
					 final ClientMetadata metadata,
					 final SignedJWT softwareStatement,
					 final BearerAccessToken accessToken) {

		super(endpoint, accessToken);

		if (metadata == null) {
			throw new IllegalArgumentException("The client metadata must not be null");
		}
		this.metadata = metadata;
		// This stub keeps any software statement as given, unlike the library, whose constructor
		// throws IllegalArgumentException for an unsigned JWT or one without an iss claim.
		this.softwareStatement = softwareStatement;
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
	 * Returns the software statement.
	 *
	 * @return The software statement, {@code null} if none.
	 */
	public SignedJWT getSoftwareStatement() {

		return softwareStatement;
	}


	/**
	 * Returns the initial access token.
	 *
	 * @return The access token, {@code null} if none.
	 */
	public BearerAccessToken getAccessToken() {

		return (BearerAccessToken) super.getAccessToken();
	}


	/**
	 * Returns the HTTP {@code POST} request.
	 *
	 * @return The HTTP request.
	 */
	public HTTPRequest toHTTPRequest() {

		HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST, getEndpointURI());

		if (getAccessToken() != null) {
			httpRequest.setAuthorization(getAccessToken().toAuthorizationHeader());
		}

		JSONObject content = metadata.toJSONObject();

		if (softwareStatement != null) {
			content.put("software_statement", softwareStatement.serialize());
		}

		httpRequest.setEntityContentType(ContentType.APPLICATION_JSON);
		httpRequest.setBody(content.toJSONString());
		return httpRequest;
	}
}
