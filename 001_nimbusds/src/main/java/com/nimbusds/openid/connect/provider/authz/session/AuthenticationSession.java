package com.nimbusds.openid.connect.provider.authz.session;


import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Authorisation session waiting for the subject to be authenticated.
 */
@Immutable
public final class AuthenticationSession extends AuthorizationSession {
	
	
	/**
	 * The SHA-256 fingerprint of the user agent, {@code null} if none.
	 */
	private final @Nullable Base64URL uaFingerprint;
	
	
	/**
	 * Creates a new authentication session.
	 *
	 * @param issuer              The issuer, {@code null} if not
	 *                            specified.
	 * @param tenantID            The tenant ID, {@code null} if not
	 *                            specified.
	 * @param authzRequest        The validated authorisation request.
	 *                            Must not be {@code null}.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                            if none.
	 * @param subjectSID          The ID of the present subject session,
	 *                            {@code null} if none.
	 * @param uaFingerprint       The SHA-256 fingerprint of the user
	 *                            agent, {@code null} if none.
	 * @param data                Optional data, {@code null} if none.
	 */
	public AuthenticationSession(final @Nullable Issuer issuer,
				     final @Nullable TID tenantID,
				     final AuthorizationRequest authzRequest,
				     final @Nullable Subject impersonatedSubject,
				     final @Nullable SID subjectSID,
				     final @Nullable Base64URL uaFingerprint,
				     final @Nullable JSONObject data) {
		
		// The state is always AUTH for this subclass, so parse does not read the "state" member
		// back.
		super(State.AUTH, issuer, tenantID, authzRequest, impersonatedSubject, subjectSID, data);
		this.uaFingerprint = uaFingerprint;
	}
	
	
	/**
	 * Returns the SHA-256 fingerprint of the user agent.
	 *
	 * @return The fingerprint, {@code null} if none.
	 */
	public @Nullable Base64URL getUAFingerprint() {
		return uaFingerprint;
	}
	
	
	@Override
	public JSONObject toJSONObject(final boolean includeMetadata) {
		
		// The base members come first. The fingerprint is added only when present, so a session
		// without one serialises exactly as the base class does.
		JSONObject o = super.toJSONObject(includeMetadata);
		if (uaFingerprint != null) {
			o.put("fpt", uaFingerprint.toString());
		}
		return o;
	}
	
	
	/**
	 * Parses an authentication session from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The authentication session.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static AuthenticationSession parse(final JSONObject jsonObject)
		throws ParseException {
		
		// The fingerprint is optional; a missing "fpt" member yields a null fingerprint.
		String fpt = JSONObjectUtils.getString(jsonObject, "fpt", null);
		
		return new AuthenticationSession(
			parseIssuer(jsonObject),
			parseTenantID(jsonObject),
			parseAuthorizationRequest(JSONObjectUtils.getJSONObject(jsonObject, "auth_req")),
			parseImpersonatedSubject(jsonObject),
			parseSubjectSID(jsonObject),
			fpt != null ? new Base64URL(fpt) : null,
			JSONObjectUtils.getJSONObject(jsonObject, "data", null));
	}
}
