/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.rp;


import java.net.URI;
import java.util.Date;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;


/**
 * OpenID Connect client information: the registered client ID, its issue
 * date, the OpenID Connect client metadata, the secret and the
 * registration URI and access token (OpenID Connect Dynamic Client
 * Registration 1.0, section 3.2). Immutable.
 */
public class OIDCClientInformation extends ClientInformation {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates new OpenID Connect client information.
	 *
	 * @param id                 The client ID. Must not be
	 *                           {@code null}.
	 * @param issueDate          The issue date of the client ID,
	 *                           {@code null} if not specified.
	 * @param metadata           The client metadata. Must not be
	 *                           {@code null}.
	 * @param secret             The client secret, {@code null} if
	 *                           not specified.
	 * @param registrationURI    The client registration URI,
	 *                           {@code null} if not specified.
	 * @param accessToken        The registration access token,
	 *                           {@code null} if not specified.
	 */
	public OIDCClientInformation(final ClientID id,
				     final Date issueDate,
				     final OIDCClientMetadata metadata,
				     final Secret secret,
				     final URI registrationURI,
				     final BearerAccessToken accessToken) {

		super(id, issueDate, metadata, secret, registrationURI, accessToken);
	}


	/**
	 * Creates new OpenID Connect client information without registration
	 * URI and access token.
	 *
	 * @param id        The client ID. Must not be {@code null}.
	 * @param issueDate The issue date of the client ID, {@code null} if
	 *                  not specified.
	 * @param metadata  The client metadata. Must not be {@code null}.
	 * @param secret    The client secret, {@code null} if not
	 *                  specified.
	 */
	public OIDCClientInformation(final ClientID id,
				     final Date issueDate,
				     final OIDCClientMetadata metadata,
				     final Secret secret) {

		this(id, issueDate, metadata, secret, null, null);
	}


	/**
	 * Creates new OpenID Connect client information with a client ID and
	 * metadata only.
	 *
	 * @param id       The client ID. Must not be {@code null}.
	 * @param metadata The client metadata. Must not be {@code null}.
	 */
	public OIDCClientInformation(final ClientID id, final OIDCClientMetadata metadata) {

		this(id, null, metadata, null, null, null);
	}


	/**
	 * Returns the OpenID Connect client metadata.
	 *
	 * @return The client metadata.
	 */
	public OIDCClientMetadata getOIDCMetadata() {

		return (OIDCClientMetadata) getMetadata();
	}


	/**
	 * Parses OpenID Connect client information from a JSON object: the
	 * {@code client_id}, {@code client_id_issued_at},
	 * {@code client_secret}, {@code client_secret_expires_at},
	 * {@code registration_client_uri} and
	 * {@code registration_access_token} members, the other members being
	 * the client metadata.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The client information.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCClientInformation parse(final JSONObject jsonObject)
		throws ParseException {

		ClientID id = new ClientID(JSONObjectUtils.getNonBlankString(jsonObject, "client_id"));

		Date issueDate = null;
		if (jsonObject.get("client_id_issued_at") != null) {
			issueDate = new Date(JSONObjectUtils.getLong(jsonObject, "client_id_issued_at") * 1000L);
		}

		Secret secret = null;
		if (jsonObject.get("client_secret") != null) {
			Date expDate = null;
			if (jsonObject.get("client_secret_expires_at") != null) {
				long exp = JSONObjectUtils.getLong(jsonObject, "client_secret_expires_at");
				expDate = exp > 0 ? new Date(exp * 1000L) : null;
			}
			secret = new Secret(JSONObjectUtils.getString(jsonObject, "client_secret"), expDate);
		}

		URI registrationURI = null;
		if (jsonObject.get("registration_client_uri") != null) {
			registrationURI = JSONObjectUtils.getURI(jsonObject, "registration_client_uri");
		}

		BearerAccessToken accessToken = null;
		if (jsonObject.get("registration_access_token") != null) {
			accessToken = new BearerAccessToken(JSONObjectUtils.getString(jsonObject, "registration_access_token"));
		}

		JSONObject metadataObject = new JSONObject();
		metadataObject.putAll(jsonObject);
		for (String name: new String[]{"client_id", "client_id_issued_at", "client_secret",
			"client_secret_expires_at", "registration_client_uri", "registration_access_token"}) {
			metadataObject.remove(name);
		}

		return new OIDCClientInformation(id, issueDate, OIDCClientMetadata.parse(metadataObject),
			secret, registrationURI, accessToken);
	}
}
