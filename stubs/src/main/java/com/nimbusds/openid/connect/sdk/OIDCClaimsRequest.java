/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.assurance.claims.VerifiedClaimsSetRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;


/**
 * The OpenID Connect {@code claims} request parameter (OpenID Connect Core
 * 1.0, section 5.5), with the {@code verified_claims} of OpenID Connect for
 * Identity Assurance 1.0. Immutable.
 */
public class OIDCClaimsRequest {


	/**
	 * The claims requested in the ID token, {@code null} if none.
	 */
	private final ClaimsSetRequest idToken;


	/**
	 * The claims requested at the UserInfo endpoint, {@code null} if
	 * none.
	 */
	private final ClaimsSetRequest userInfo;


	/**
	 * The verified claims requested in the ID token, empty if none.
	 */
	private final List<VerifiedClaimsSetRequest> idTokenVerified;


	/**
	 * The verified claims requested at the UserInfo endpoint, empty if
	 * none.
	 */
	private final List<VerifiedClaimsSetRequest> userInfoVerified;


	/**
	 * Creates a new empty claims request.
	 */
	public OIDCClaimsRequest() {

		this(null, null, null, null);
	}


	private OIDCClaimsRequest(final ClaimsSetRequest idToken,
				  final ClaimsSetRequest userInfo,
				  final List<VerifiedClaimsSetRequest> idTokenVerified,
				  final List<VerifiedClaimsSetRequest> userInfoVerified) {

		this.idToken = idToken;
		this.userInfo = userInfo;
		this.idTokenVerified = idTokenVerified == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(idTokenVerified));
		this.userInfoVerified = userInfoVerified == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(userInfoVerified));
	}


	/**
	 * Returns the claims requested in the ID token.
	 *
	 * @return The claims set request, {@code null} if none.
	 */
	public ClaimsSetRequest getIDTokenClaimsRequest() {

		return idToken;
	}


	/**
	 * Returns a copy with the specified ID token claims request.
	 *
	 * @param request The claims set request, {@code null} if none.
	 *
	 * @return The new claims request.
	 */
	public OIDCClaimsRequest withIDTokenClaimsRequest(final ClaimsSetRequest request) {

		return new OIDCClaimsRequest(request, userInfo, idTokenVerified, userInfoVerified);
	}


	/**
	 * Returns the claims requested at the UserInfo endpoint.
	 *
	 * @return The claims set request, {@code null} if none.
	 */
	public ClaimsSetRequest getUserInfoClaimsRequest() {

		return userInfo;
	}


	/**
	 * Returns a copy with the specified UserInfo claims request.
	 *
	 * @param request The claims set request, {@code null} if none.
	 *
	 * @return The new claims request.
	 */
	public OIDCClaimsRequest withUserInfoClaimsRequest(final ClaimsSetRequest request) {

		return new OIDCClaimsRequest(idToken, request, idTokenVerified, userInfoVerified);
	}


	/**
	 * Returns the verified claims requested in the ID token.
	 *
	 * @return The verified claims set requests, empty if none.
	 */
	public List<VerifiedClaimsSetRequest> getIDTokenVerifiedClaimsRequestList() {

		return idTokenVerified;
	}


	/**
	 * Returns a copy with the specified ID token verified claims
	 * requests.
	 *
	 * @param list The verified claims set requests, {@code null} if
	 *             none.
	 *
	 * @return The new claims request.
	 */
	public OIDCClaimsRequest withIDTokenVerifiedClaimsRequestList(final List<VerifiedClaimsSetRequest> list) {

		return new OIDCClaimsRequest(idToken, userInfo, list, userInfoVerified);
	}


	/**
	 * Returns the verified claims requested at the UserInfo endpoint.
	 *
	 * @return The verified claims set requests, empty if none.
	 */
	public List<VerifiedClaimsSetRequest> getUserInfoVerifiedClaimsRequestList() {

		return userInfoVerified;
	}


	/**
	 * Returns a copy with the specified UserInfo verified claims
	 * requests.
	 *
	 * @param list The verified claims set requests, {@code null} if
	 *             none.
	 *
	 * @return The new claims request.
	 */
	public OIDCClaimsRequest withUserInfoVerifiedClaimsRequestList(final List<VerifiedClaimsSetRequest> list) {

		return new OIDCClaimsRequest(idToken, userInfo, idTokenVerified, list);
	}


	/**
	 * Returns a new claims request merging this one with the other: the
	 * entries of the other are added to those of this one.
	 *
	 * @param other The other claims request, {@code null} if none.
	 *
	 * @return The merged claims request.
	 */
	public OIDCClaimsRequest add(final OIDCClaimsRequest other) {

		if (other == null) {
			return this;
		}
		List<VerifiedClaimsSetRequest> idv = new ArrayList<>(idTokenVerified);
		idv.addAll(other.idTokenVerified);
		List<VerifiedClaimsSetRequest> uiv = new ArrayList<>(userInfoVerified);
		uiv.addAll(other.userInfoVerified);
		return new OIDCClaimsRequest(merge(idToken, other.idToken), merge(userInfo, other.userInfo), idv, uiv);
	}


	private static ClaimsSetRequest merge(final ClaimsSetRequest a, final ClaimsSetRequest b) {

		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		ClaimsSetRequest out = a;
		for (ClaimsSetRequest.Entry en: b.getEntries()) {
			out = out.add(en);
		}
		return out;
	}


	/**
	 * Returns the JSON object of the claims request.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		JSONObject idTokenObject = toJSONObject(idToken, idTokenVerified);
		if (idTokenObject != null) {
			o.put("id_token", idTokenObject);
		}
		JSONObject userInfoObject = toJSONObject(userInfo, userInfoVerified);
		if (userInfoObject != null) {
			o.put("userinfo", userInfoObject);
		}
		return o;
	}


	private static JSONObject toJSONObject(final ClaimsSetRequest request,
					       final List<VerifiedClaimsSetRequest> verified) {

		if (request == null && verified.isEmpty()) {
			return null;
		}
		JSONObject o = request == null ? new JSONObject() : request.toJSONObject();
		if (verified.size() == 1) {
			o.put("verified_claims", verified.get(0).toJSONObject());
		} else if (verified.size() > 1) {
			JSONArray a = new JSONArray();
			for (VerifiedClaimsSetRequest v: verified) {
				a.add(v.toJSONObject());
			}
			o.put("verified_claims", a);
		}
		return o;
	}


	/**
	 * Returns the JSON object string of the claims request.
	 *
	 * @return The JSON object string.
	 */
	public String toJSONString() {

		return toJSONObject().toJSONString();
	}


	/**
	 * Returns the JSON object string of the claims request.
	 */
	@Override
	public String toString() {

		return toJSONString();
	}


	/**
	 * Parses a claims request from a JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The claims request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCClaimsRequest parse(final JSONObject jsonObject)
		throws ParseException {

		ClaimsSetRequest idToken = null;
		List<VerifiedClaimsSetRequest> idTokenVerified = null;
		JSONObject o = getObject(jsonObject, "id_token");
		if (o != null) {
			idToken = ClaimsSetRequest.parse(o);
			if (idToken.getEntries().isEmpty()) {
				idToken = null;
			}
			idTokenVerified = parseVerified(o);
		}

		ClaimsSetRequest userInfo = null;
		List<VerifiedClaimsSetRequest> userInfoVerified = null;
		o = getObject(jsonObject, "userinfo");
		if (o != null) {
			userInfo = ClaimsSetRequest.parse(o);
			if (userInfo.getEntries().isEmpty()) {
				userInfo = null;
			}
			userInfoVerified = parseVerified(o);
		}

		return new OIDCClaimsRequest(idToken, userInfo, idTokenVerified, userInfoVerified);
	}


	/**
	 * Parses a claims request from a JSON object string.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return The claims request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static OIDCClaimsRequest parse(final String json)
		throws ParseException {

		Object o;
		try {
			o = new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(json);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid claims request JSON: " + e.getMessage(), e);
		}
		if (! (o instanceof JSONObject)) {
			throw new ParseException("The claims request must be a JSON object");
		}
		return parse((JSONObject) o);
	}


	@SuppressWarnings("unchecked")
	private static JSONObject getObject(final JSONObject jsonObject, final String name)
		throws ParseException {

		Object v = jsonObject.get(name);
		if (v == null) {
			return null;
		}
		if (! (v instanceof Map)) {
			throw new ParseException("The " + name + " member of the claims request must be a JSON object");
		}
		return new JSONObject((Map<String, ?>) v);
	}


	@SuppressWarnings("unchecked")
	private static List<VerifiedClaimsSetRequest> parseVerified(final JSONObject o)
		throws ParseException {

		Object v = o.get("verified_claims");
		List<VerifiedClaimsSetRequest> list = new ArrayList<>();
		if (v instanceof Map) {
			list.add(VerifiedClaimsSetRequest.parse(new JSONObject((Map<String, ?>) v)));
		} else if (v instanceof List) {
			for (Object item: (List<?>) v) {
				if (! (item instanceof Map)) {
					throw new ParseException("Invalid verified_claims element");
				}
				list.add(VerifiedClaimsSetRequest.parse(new JSONObject((Map<String, ?>) item)));
			}
		} else if (v != null) {
			throw new ParseException("Invalid verified_claims element");
		}
		return list;
	}


	/**
	 * Resolves the claims requested by the scope values and the optional
	 * claims request (OpenID Connect Core 1.0, section 5.4): the claims of
	 * the scope values go to the UserInfo endpoint when an access token is
	 * issued, else, for {@code response_type=id_token}, into the ID token;
	 * the claims request is added to them.
	 *
	 * @param responseType  The response type. Must not be {@code null}.
	 * @param scope         The scope, {@code null} if none.
	 * @param claimsRequest The claims request, {@code null} if none.
	 * @param customClaims  Custom scope value to claim names mappings,
	 *                      {@code null} if none.
	 *
	 * @return The resolved claims request.
	 */
	public static OIDCClaimsRequest resolve(final ResponseType responseType,
						final Scope scope,
						final OIDCClaimsRequest claimsRequest,
						final Map<Scope.Value, Set<String>> customClaims) {

		OIDCClaimsRequest out = new OIDCClaimsRequest();

		Set<String> names = OIDCScopeValue.resolveClaimNames(scope, customClaims);
		if (! names.isEmpty()) {
			List<ClaimsSetRequest.Entry> entries = new ArrayList<>();
			for (String n: names) {
				entries.add(new ClaimsSetRequest.Entry(n));
			}
			ClaimsSetRequest csr = new ClaimsSetRequest(entries);
			boolean idTokenOnly = responseType != null
				&& responseType.size() == 1
				&& responseType.contains(OIDCResponseTypeValue.ID_TOKEN);
			out = idTokenOnly ? out.withIDTokenClaimsRequest(csr) : out.withUserInfoClaimsRequest(csr);
		}

		return out.add(claimsRequest);
	}
}
