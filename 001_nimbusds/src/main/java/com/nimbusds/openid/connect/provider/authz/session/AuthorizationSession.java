package com.nimbusds.openid.connect.provider.authz.session;


import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.tenants.manager.TID;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Base class of the pending authorisation sessions. Holds the validated
 * authorisation / OpenID authentication request and what the session has
 * learned about the subject so far. Serialises to a JSON object, which is
 * also the stored form.
 */
public abstract class AuthorizationSession {
	
	
	/**
	 * Base URI for parsing the stored request parameters; only the
	 * parameters are read.
	 */
	private static final URI PARSE_BASE_URI = URI.create("https:///");
	
	
	/**
	 * The session state.
	 */
	private final State state;
	
	
	/**
	 * The issuer, {@code null} if not specified.
	 */
	private final @Nullable Issuer issuer;
	
	
	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * The validated authorisation request.
	 */
	private final AuthorizationRequest authzRequest;
	
	
	/**
	 * The impersonated subject, {@code null} if none.
	 */
	private final @Nullable Subject impersonatedSubject;
	
	
	/**
	 * The subject session ID, {@code null} if none.
	 */
	private final @Nullable SID subjectSID;
	
	
	/**
	 * Optional session data, {@code null} if none.
	 */
	private final @Nullable JSONObject data;
	
	
	/**
	 * Creates a new authorisation session.
	 *
	 * @param state               The session state. Must not be
	 *                            {@code null}.
	 * @param issuer              The issuer, {@code null} if not
	 *                            specified.
	 * @param tenantID            The tenant ID, {@code null} if not
	 *                            specified.
	 * @param authzRequest        The validated authorisation request.
	 *                            Must not be {@code null}.
	 * @param impersonatedSubject The impersonated subject, {@code null}
	 *                            if none.
	 * @param subjectSID          The subject session ID, {@code null}
	 *                            if none.
	 * @param data                Optional data, {@code null} if none.
	 */
	protected AuthorizationSession(final State state,
				       final @Nullable Issuer issuer,
				       final @Nullable TID tenantID,
				       final AuthorizationRequest authzRequest,
				       final @Nullable Subject impersonatedSubject,
				       final @Nullable SID subjectSID,
				       final @Nullable JSONObject data) {
		// Both required arguments are checked here, so every subclass and every parsed session
		// holds a non-null state and request.
		if (state == null) {
			throw new IllegalArgumentException("The state must not be null");
		}
		this.state = state;
		this.issuer = issuer;
		this.tenantID = tenantID;
		if (authzRequest == null) {
			throw new IllegalArgumentException("The authorization request must not be null");
		}
		this.authzRequest = authzRequest;
		this.impersonatedSubject = impersonatedSubject;
		this.subjectSID = subjectSID;
		this.data = data;
	}
	
	
	/**
	 * Returns the session state.
	 *
	 * @return The state.
	 */
	public State getState() {
		return state;
	}
	
	
	/**
	 * Returns the issuer.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	public @Nullable Issuer getIssuer() {
		return issuer;
	}
	
	
	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
	
	/**
	 * Returns the validated authorisation request.
	 *
	 * @return The request.
	 */
	public AuthorizationRequest getAuthorizationRequest() {
		return authzRequest;
	}
	
	
	/**
	 * Returns the impersonated subject.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 */
	public @Nullable Subject getImpersonatedSubject() {
		return impersonatedSubject;
	}
	
	
	/**
	 * Returns the subject session ID.
	 *
	 * @return The subject session ID, {@code null} if none.
	 */
	public @Nullable SID getSubjectSID() {
		return subjectSID;
	}
	
	
	/**
	 * Returns the optional session data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		return data;
	}
	
	
	/**
	 * Returns a JSON object representation of this session.
	 *
	 * @param includeMetadata {@code true} to include the issuer and the
	 *                        tenant ID.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject(final boolean includeMetadata) {
		
		JSONObject o = new JSONObject();
		o.put("state", state.value());
		
		// The issuer and tenant ID are left out unless asked for; parse then returns them as null.
		if (includeMetadata) {
			if (issuer != null) {
				o.put("iss", issuer.getValue());
			}
			if (tenantID != null) {
				o.put("tid", tenantID.getValue());
			}
		}
		
		JSONObject authReq = new JSONObject();
		// The parameters are flattened to one value each. parseAuthorizationRequest rebuilds each
		// as a one-element list, so only single-valued parameters round-trip unchanged.
		authReq.putAll(MultivaluedMapUtils.toSingleValuedMap(authzRequest.toParameters()));
		// Put after putAll, so this flag overrides any request parameter named "openid". It
		// records whether to parse back an OpenID authentication request or a plain OAuth request.
		authReq.put("openid", authzRequest instanceof AuthenticationRequest);
		o.put("auth_req", authReq);
		
		if (impersonatedSubject != null) {
			o.put("impersonated_sub", impersonatedSubject.getValue());
		}
		
		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.getValue());
		}
		
		if (data != null) {
			o.put("data", data);
		}
		
		return o;
	}
	
	
	@Override
	public String toString() {
		// Includes the issuer and tenant ID, unlike the stored form when metadata is off.
		return toJSONObject(true).toJSONString();
	}
	
	
	/**
	 * Parses the issuer member of a session JSON object.
	 *
	 * @param jsonObject The JSON object.
	 *
	 * @return The issuer, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	protected static @Nullable Issuer parseIssuer(final JSONObject jsonObject)
		throws ParseException {
		String value = JSONObjectUtils.getString(jsonObject, "iss", null);
		return value != null ? new Issuer(value) : null;
	}
	
	
	/**
	 * Parses the tenant ID member of a session JSON object.
	 *
	 * @param jsonObject The JSON object.
	 *
	 * @return The tenant ID, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	protected static @Nullable TID parseTenantID(final JSONObject jsonObject)
		throws ParseException {
		String value = JSONObjectUtils.getString(jsonObject, "tid", null);
		return value != null ? new TID(value) : null;
	}
	
	
	/**
	 * Parses the impersonated subject member of a session JSON object.
	 *
	 * @param jsonObject The JSON object.
	 *
	 * @return The impersonated subject, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	protected static @Nullable Subject parseImpersonatedSubject(final JSONObject jsonObject)
		throws ParseException {
		String value = JSONObjectUtils.getString(jsonObject, "impersonated_sub", null);
		return value != null ? new Subject(value) : null;
	}
	
	
	/**
	 * Parses the subject session ID member of a session JSON object.
	 *
	 * @param jsonObject The JSON object.
	 *
	 * @return The subject session ID, {@code null} if none.
	 *
	 * @throws ParseException If parsing failed.
	 */
	protected static @Nullable SID parseSubjectSID(final JSONObject jsonObject)
		throws ParseException {
		String value = JSONObjectUtils.getString(jsonObject, "sub_sid", null);
		return value != null ? new SID(value) : null;
	}
	
	
	/**
	 * Parses the stored authorisation request (the {@code auth_req}
	 * member of a session JSON object).
	 *
	 * @param authReq The {@code auth_req} JSON object.
	 *
	 * @return The authorisation request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	protected static AuthorizationRequest parseAuthorizationRequest(final JSONObject authReq)
		throws ParseException {
		
		Map<String, List<String>> params = new HashMap<>();
		for (Map.Entry<String, Object> en: authReq.entrySet()) {
			// Skips the type flag, which is not a request parameter, and null members, which would
			// fail on toString.
			if ("openid".equals(en.getKey()) || en.getValue() == null) {
				continue;
			}
			// Non-string JSON values are turned into their string form so they parse as request
			// parameters.
			params.put(en.getKey(), Collections.singletonList(en.getValue().toString()));
		}
		
		boolean openID;
		// A stored object without the flag falls back to the scope. For example, "openid profile"
		// parses as an authentication request, while "read" or no scope parses as an OAuth
		// request.
		if (authReq.get("openid") != null) {
			openID = JSONObjectUtils.getBoolean(authReq, "openid");
		} else {
			String scope = MultivaluedMapUtils.getFirstValue(params, "scope");
			openID = scope != null && Scope.parse(scope).contains(OIDCScopeValue.OPENID);
		}
		
		try {
			if (openID) {
				// The base URI only satisfies the parser's signature; the endpoint part of the
				// parsed request is not used.
				return AuthenticationRequest.parse(PARSE_BASE_URI, params);
			} else {
				return AuthorizationRequest.parse(PARSE_BASE_URI, params);
			}
		} catch (GeneralException e) {
			// Rewrapped so callers deal with a single ParseException type for any corrupt stored
			// session.
			throw new ParseException("Invalid stored authorization request: " + e.getMessage(), e);
		}
	}
}
