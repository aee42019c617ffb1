package com.nimbusds.openid.connect.provider.authz.messages.out;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.sessionstore.SubjectSession;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Decorated authorisation response, wraps the {@link AuthenticationResponse
 * OpenID Connect authentication response} with additional server
 * information.
 */
@Immutable
public final class DecoratedAuthorizationResponse extends MessageWithDetails {


	/**
	 * The URI query-based response modes, when
	 * {@link AuthenticationResponse#toURI()} can be used to retrieve
	 * all response parameters.
	 */
	public static final Set<ResponseMode> URI_BASED_RESPONSE_MODES = Set.of(
		ResponseMode.QUERY,
		ResponseMode.QUERY_JWT,
		ResponseMode.FRAGMENT,
		ResponseMode.FRAGMENT_JWT);


	/**
	 * The {@code form_post}-based response modes, when
	 * {@link AuthenticationResponse#toParameters()} can be used
	 * to retrieve all response parameters.
	 */
	public static final Set<ResponseMode> FORM_POST_BASED_RESPONSE_MODES = Set.of(
		ResponseMode.FORM_POST,
		ResponseMode.FORM_POST_JWT);


	/**
	 * The message type constant.
	 */
	public static final String TYPE = "response";


	/**
	 * The OAuth 2.0 authorisation response.
	 */
	private final AuthorizationResponse authzResponse;


	/**
	 * The optional subject session identifier.
	 */
	private final @Nullable SID subjectSID;


	/**
	 * Creates a new authentication response message.
	 *
	 * @param authzResponse    The OAuth 2.0 authorisation response.
	 *                         Must not be {@code null}.
	 * @param subjectSID       The optional subject session identifier,
	 *                         {@code null} if none.
	 * @param subjectSession   The subject session identifier,
	 *                         {@code null} if not applicable.
	 * @param client           The OIDC client registration data,
	 *                         {@code null} if not applicable.
	 * @param data             Optional additional data, {@code null}
	 *                         if not specified.
	 */
	public DecoratedAuthorizationResponse(final AuthorizationResponse authzResponse,
					      final @Nullable SID subjectSID,
					      final Map.Entry<SID, SubjectSession> subjectSession,
					      final @Nullable OIDCClientInformation client,
					      final @Nullable JSONObject data) {

		// The subject session and client may be absent, e.g. for an error response before a
		// session exists.
		super(TYPE, subjectSession, client, data);

		assert authzResponse != null;
		this.authzResponse = authzResponse;

		this.subjectSID = subjectSID;
	}


	/**
	 * Gets the wrapped generic OAuth 2.0 authorisation response.
	 *
	 * @return The OAuth 2.0 authorisation response.
	 */
	public AuthorizationResponse getWrappedAuthorizationResponse() {

		return authzResponse;
	}


	/**
	 * Gets the wrapped success OIDC authentication response.
	 *
	 * @return The success authentication response.
	 */
	public AuthenticationSuccessResponse getWrappedAuthenticationSuccessResponse() {

		// Only valid when the wrapped response is an OIDC success response; an error response
		// would fail on the cast or conversion.
		return ((AuthenticationResponse) authzResponse).toSuccessResponse();
	}


	/**
	 * Gets the optional subject session identifier.
	 *
	 * @return The subject session identifier, {@code null} if none.
	 */
	public @Nullable SID getSubjectSID() {

		return subjectSID;
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		// Add response mode
		ResponseMode responseMode = authzResponse.impliedResponseMode();
		// The mode decides the parameter layout below, and parse relies on the same mode to read
		// it back.
		o.put("mode", responseMode.getValue());

		// Add response parameters
		JSONObject params = new JSONObject();

		// Redirection URI
		if (URI_BASED_RESPONSE_MODES.contains(responseMode)) {

			// Use URI
			params.put("uri", authzResponse.toURI().toString());

		} else if (FORM_POST_BASED_RESPONSE_MODES.contains(responseMode)) {

			// Use redirection URI
			params.put("uri", authzResponse.getRedirectionURI().toString());

			// Put parameters in object
			JSONObject form = new JSONObject();

			Map<String,List<String>> formParams = authzResponse.toParameters();

			// Multi-valued parameters are flattened to single values, so only one value per name
			// survives.
			form.putAll(MultivaluedMapUtils.toSingleValuedMap(formParams));

			params.put("form", form);

		} else {
			// Use redirection URI
			params.put("uri", authzResponse.getRedirectionURI().toString());

			// Put parameters in object
			for (Map.Entry<String, String> p : MultivaluedMapUtils.toSingleValuedMap(authzResponse.toParameters()).entrySet()) {
				// expires_in is stored as a JSON number rather than a string; a non-numeric value
				// throws NumberFormatException here.
				if (p.getKey().equalsIgnoreCase("expires_in")) {
					params.put(p.getKey(), Long.valueOf(p.getValue()));
				} else {
					params.put(p.getKey(), p.getValue());
				}
			}
		}

		o.put("parameters", params);

		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}

		return o;
	}


	/**
	 * Parses a decorated authentication response from the specified
	 * JSON object.
	 *
	 * @param o The JSON object to parse. Must not be {@code null}.
	 *
	 * @return The decorated authentication response.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a valid decorated OIDC authentication
	 *                        response.
	 */
	public static DecoratedAuthorizationResponse parse(JSONObject o)
		throws ParseException {

		// Check type
		if (! JSONObjectUtils.getString(o, "type").equals(TYPE))
			throw new ParseException("Invalid message type, must be " + TYPE);

		AuthenticationResponse oidcResponse;

		// The layout of "parameters" depends on this mode, mirroring toJSONObject.
		ResponseMode responseMode = new ResponseMode(JSONObjectUtils.getString(o, "mode"));

		JSONObject params = JSONObjectUtils.getJSONObject(o, "parameters");

		if (URI_BASED_RESPONSE_MODES.contains(responseMode)) {
			URI uri = JSONObjectUtils.getURI(params, "uri");
			oidcResponse = AuthenticationResponseParser.parse(uri);

		} else if (FORM_POST_BASED_RESPONSE_MODES.contains(responseMode)) {
			URI uri = JSONObjectUtils.getURI(params, "uri");
			JSONObject form = JSONObjectUtils.getJSONObject(params, "form");
			Map<String, List<String>> formParams = new HashMap<>();
			for (String key: form.keySet()) {
				// Each form value is turned back into a one-element list, as the response parser
				// expects.
				formParams.put(key, Collections.singletonList(form.get(key).toString()));
			}
			oidcResponse = AuthenticationResponseParser.parse(uri, formParams);
		} else {
			URI uri = JSONObjectUtils.getURI(params, "uri");
			Map<String, List<String>> jsonParams = new HashMap<>();
			// In this layout the parameters sit directly in the object, so "uri" itself is
			// included among them.
			for (String key: params.keySet()) {
				jsonParams.put(key, Collections.singletonList(params.get(key).toString()));
			}
			oidcResponse = AuthenticationResponseParser.parse(uri, jsonParams);
		}

		AuthorizationResponse authzResponse;

		// The parsed response is kept as either the success or the error type under the common
		// interface.
		if (oidcResponse.indicatesSuccess()) {
			authzResponse = (AuthenticationSuccessResponse) oidcResponse;
		} else {
			authzResponse = (AuthorizationErrorResponse) oidcResponse;
		}

		SID subSID = null;

		if (o.containsKey("sub_sid")) {
			subSID = new SID(JSONObjectUtils.getString(o, "sub_sid"));
		}

		Map.Entry<SID,SubjectSession> subSession = null;

		if (o.containsKey("sub_session")) {
			JSONObject subSessionJSONObject = JSONObjectUtils.getJSONObject(o, "sub_session");
			subSession = new ImmutablePair<>(new SID(JSONObjectUtils.getString(subSessionJSONObject, "sid")), SubjectSession.parse(subSessionJSONObject));
		}

		OIDCClientInformation clientInfo = null;

		if (o.containsKey("client")) {
			JSONObject clientJSONObject = JSONObjectUtils.getJSONObject(o, "client");
			// The digest uses "name" where client registration parsing expects "client_name", so
			// it is copied over.
			if (clientJSONObject.containsKey("name")) {
				clientJSONObject.put("client_name", clientJSONObject.get("name"));
			}
			if (clientJSONObject.containsKey("scope")) {
				// The digest holds scope as a string array; registration parsing expects a
				// space-separated string.
				clientJSONObject.put("scope", new Scope(JSONObjectUtils.getStringArray(clientJSONObject, "scope")).toString());
			}
			clientInfo = OIDCClientInformation.parse(clientJSONObject);
		}

		JSONObject data = null;

		if (o.containsKey("data")) {
			data = JSONObjectUtils.getJSONObject(o, "data");
		}

		return new DecoratedAuthorizationResponse(authzResponse, subSID, subSession, clientInfo, data);
	}


	/**
	 * Parses a decorated authentication response from the specified
	 * JSON string.
	 *
	 * @param s The JSON string to parse. Must not be {@code null}.
	 *
	 * @return The decorated authentication response.
	 *
	 * @throws ParseException If the JSON string couldn't be parsed to
	 *                        a valid decorated OIDC authentication
	 *                        response.
	 */
	public static DecoratedAuthorizationResponse parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}
}
