package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;

import jakarta.ws.rs.core.Response;

import net.minidev.json.JSONObject;

/**
 * Direct authorisation response with either an ID Token or an access token,
 * with optional subject session identifier.
 */
public final class DirectAuthorizationResponse {


	/**
	 * The OpenID Connect token response, {@code null} if not
	 * applicable.
	 */
	private final OIDCTokenResponse oidcTokenResponse;


	/**
	 * The OAuth 2.0 access token response, {@code null} if not
	 * applicable.
	 */
	private final AccessTokenResponse accessTokenResponse;


	/**
	 * The optional subject session identifier.
	 */
	private final SID subjectSID;


	/**
	 * Creates a new authorisation response with OpenID Connect tokens.
	 *
	 * @param oidcTokenResponse The OIDC token response. Must not be
	 *                          {@code null}.
	 * @param subjectSID        The optional subject session
	 *                          identifier, {@code null} if none.
	 */
	public DirectAuthorizationResponse(final OIDCTokenResponse oidcTokenResponse,
					   final SID subjectSID) {

		// Exactly one of the two token responses is set; toJAXRSResponse relies on this to pick
		// the one to serialise.
		if (oidcTokenResponse == null) {
			throw new IllegalArgumentException("The OpenID Connect token response must not be null");
		}
		this.oidcTokenResponse = oidcTokenResponse;
		accessTokenResponse = null;
		this.subjectSID = subjectSID;
	}


	/**
	 * Creates a new authorisation response with OAuth 2.0 tokens.
	 *
	 * @param accessTokenResponse The OAuth 2.0 access token response.
	 *                            Must not be {@code null}.
	 * @param subjectSID          The optional subject session
	 *                            identifier, {@code null} if none.
	 */
	public DirectAuthorizationResponse(final AccessTokenResponse accessTokenResponse,
					   final SID subjectSID) {

		if (accessTokenResponse == null) {
			throw new IllegalArgumentException("The OAuth 2.0 access token response must not be null");
		}
		this.accessTokenResponse = accessTokenResponse;
		oidcTokenResponse = null;
		this.subjectSID = subjectSID;
	}


	/**
	 * Returns a JAX-RS 200 OK response with JSON object content type
	 * and entity for this direct authorisation response.
	 *
	 * @return The JAX-RS response.
	 */
	public Response toJAXRSResponse() {

		JSONObject jsonObject;

		if (oidcTokenResponse != null) {
			jsonObject = oidcTokenResponse.toJSONObject();
		} else {
			jsonObject = accessTokenResponse.toJSONObject();
		}

		// The session identifier is added as an extra member beside the token response fields.
		if (subjectSID != null) {
			jsonObject.put("sub_sid", subjectSID.toString());
		}

		return Response.status(Response.Status.OK)
			.type("application/json")
			.entity(jsonObject.toJSONString())
			.build();
	}
}
