/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.rp;


import java.net.URI;

import net.minidev.json.JSONObject;

import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;


/**
 * OpenID Connect client registration request, an HTTP POST of the client
 * metadata as JSON object, optionally with a software statement and an
 * initial access token (OpenID Connect Dynamic Client Registration 1.0,
 * section 3.1, and RFC 7591). Immutable.
 */
public class OIDCClientRegistrationRequest extends ClientRegistrationRequest {


	/**
	 * Creates a new OpenID Connect client registration request.
	 *
	 * @param uri               The registration endpoint URI, {@code null}
	 *                          if not specified.
	 * @param metadata          The client metadata. Must not be
	 *                          {@code null}.
	 * @param softwareStatement The software statement, {@code null} if
	 *                          none.
	 * @param accessToken       The initial access token, {@code null} if
	 *                          none.
	 */
	public OIDCClientRegistrationRequest(final URI uri,
					     final OIDCClientMetadata metadata,
					     final SignedJWT softwareStatement,
					     final BearerAccessToken accessToken) {

		super(uri, metadata, softwareStatement, accessToken);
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
	 * Parses an OpenID Connect client registration request from an HTTP
	 * POST request with a JSON object body.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The registration request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCClientRegistrationRequest parse(final HTTPRequest httpRequest)
		throws ParseException {

		httpRequest.ensureMethod(HTTPRequest.Method.POST);

		JSONObject jsonObject = httpRequest.getBodyAsJSONObject();

		SignedJWT softwareStatement = null;
		if (jsonObject.get("software_statement") != null) {
			Object v = jsonObject.get("software_statement");
			if (! (v instanceof String)) {
				throw new ParseException("The software_statement must be a string");
			}
			try {
				softwareStatement = SignedJWT.parse((String) v);
			} catch (java.text.ParseException e) {
				throw new ParseException("Invalid software statement JWT: " + e.getMessage(), e);
			}
			jsonObject = new JSONObject(jsonObject);
			jsonObject.remove("software_statement");
		}

		OIDCClientMetadata metadata = OIDCClientMetadata.parse(jsonObject);

		BearerAccessToken accessToken = null;
		if (httpRequest.getAuthorization() != null) {
			accessToken = BearerAccessToken.parse(httpRequest.getAuthorization());
		}

		return new OIDCClientRegistrationRequest(httpRequest.getURI(), metadata, softwareStatement, accessToken);
	}
}
