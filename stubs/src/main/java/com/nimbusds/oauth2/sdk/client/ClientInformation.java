/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.client;


import java.net.URI;
import java.util.Date;

import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * Client information: the client ID and credentials issued at
 * registration together with the client metadata (RFC 7591, section 3.2.1,
 * RFC 7592, section 3).
 */
@Immutable
public class ClientInformation {


	private final ClientID id;


	private final Date issueDate;


	private final ClientMetadata metadata;


	private final Secret secret;


	private final URI registrationURI;


	private final BearerAccessToken accessToken;


	/**
	 * Creates new client information.
	 *
	 * @param id              The client ID. Must not be {@code null}.
	 * @param issueDate       The issue date of the client ID,
	 *                        {@code null} if not specified.
	 * @param metadata        The client metadata. Must not be
	 *                        {@code null}.
	 * @param secret          The client secret, {@code null} if none.
	 * @param registrationURI The client configuration URI,
	 *                        {@code null} if none.
	 * @param accessToken     The registration access token,
	 *                        {@code null} if none.
	 */
	public ClientInformation(final ClientID id,
				 final Date issueDate,
				 final ClientMetadata metadata,
				 final Secret secret,
				 final URI registrationURI,
				 final BearerAccessToken accessToken) {

		if (id == null) {
			throw new IllegalArgumentException("The client ID must not be null");
		}
		if (metadata == null) {
			throw new IllegalArgumentException("The client metadata must not be null");
		}
		this.id = id;
		this.issueDate = issueDate;
		this.metadata = metadata;
		this.secret = secret;
		this.registrationURI = registrationURI;
		this.accessToken = accessToken;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getID() {

		return id;
	}


	/**
	 * Returns the issue date of the client ID.
	 *
	 * @return The issue date, {@code null} if not specified.
	 */
	public Date getIDIssueDate() {

		return issueDate;
	}


	/**
	 * Returns the client metadata.
	 *
	 * @return The client metadata.
	 */
	public ClientMetadata getMetadata() {

		return metadata;
	}


	/**
	 * Returns the client secret.
	 *
	 * @return The client secret, {@code null} if none.
	 */
	public Secret getSecret() {

		return secret;
	}


	/**
	 * Returns the client configuration URI.
	 *
	 * @return The URI, {@code null} if none.
	 */
	public URI getRegistrationURI() {

		return registrationURI;
	}


	/**
	 * Returns the registration access token.
	 *
	 * @return The token, {@code null} if none.
	 */
	public BearerAccessToken getRegistrationAccessToken() {

		return accessToken;
	}


	/**
	 * Infers the client type from the token endpoint authentication
	 * method: public with {@code none}, else confidential.
	 *
	 * @return The client type.
	 */
	public ClientType inferClientType() {

		return ClientAuthenticationMethod.NONE.equals(metadata.getTokenEndpointAuthMethod()) ?
			ClientType.PUBLIC : ClientType.CONFIDENTIAL;
	}


	/**
	 * Returns the JSON object of this client information: the client
	 * metadata plus {@code client_id}, {@code client_id_issued_at},
	 * {@code client_secret}, {@code client_secret_expires_at} (0 for no
	 * expiration), {@code registration_client_uri} and
	 * {@code registration_access_token}.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = metadata.toJSONObject();

		o.put("client_id", id.getValue());

		if (issueDate != null) {
			o.put("client_id_issued_at", issueDate.getTime() / 1000L);
		}

		if (secret != null) {
			o.put("client_secret", secret.getValue());
			o.put("client_secret_expires_at", secret.getExpirationDate() != null ? secret.getExpirationDate().getTime() / 1000L : 0L);
		}

		if (registrationURI != null) {
			o.put("registration_client_uri", registrationURI.toString());
		}

		if (accessToken != null) {
			o.put("registration_access_token", accessToken.getValue());
		}

		return o;
	}
}
