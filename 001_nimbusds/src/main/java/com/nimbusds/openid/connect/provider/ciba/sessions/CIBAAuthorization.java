package com.nimbusds.openid.connect.provider.ciba.sessions;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.grants.AccessTokenSpec;
import com.nimbusds.openid.connect.provider.spi.grants.ClaimsSpec;
import com.nimbusds.openid.connect.provider.spi.grants.IDTokenSpec;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import net.minidev.json.JSONObject;

/**
 * Client-initiated backchannel authentication (CIBA) request
 * authorisation. The authorisation is issued once the subject has been
 * authenticated, granted the scope and claims consent.
 *
 * <p>Related standards:
 *
 * <ul>
 *     <li>OpenID Connect Client-Initiated Backchannel Authentication Flow
 *         (CIBA) - Core 1.0.
 * </ul>
 *
 * @param subjectSID       The subject session ID for the authenticated
 *                         subject, {@code null} if the subject is
 *                         specified instead.
 * @param sub              The authenticated subject identifier,
 *                         {@code null} if the subject session ID is
 *                         specified instead.
 * @param authTime         The subject's time of authentication,
 *                         {@code null} if not specified.
 * @param acr              The subject's Authentication Context Class
 *                         Reference, {@code null} if not specified.
 * @param amrList          The subject's Authentication Methods Reference
 *                         list, {@code null} if not specified.
 * @param scope            The release scope, {@code null} if not
 *                         specified.
 * @param claimsSpec       The OpenID Connect claims specification. See
 *                         {@link ClaimsSpec#NONE} for none.
 * @param accessTokenSpec  The OAuth 2.0 access token specification. See
 *                         {@link AccessTokenSpec#DEFAULT} for the default
 *                         specification.
 * @param idTokenSpec      The OpenID Connect ID Token specification. See
 *                         {@link IDTokenSpec#NONE} for none.
 * @param data             Additional object to associate with the
 *                         authorisation, {@code null} if not specified.
 */
public record CIBAAuthorization(
		SID subjectSID,
		Subject sub,
		Instant authTime,
		ACR acr,
		List<AMR> amrList,
		Scope scope,
		ClaimsSpec claimsSpec,
		AccessTokenSpec accessTokenSpec,
		IDTokenSpec idTokenSpec,
		JSONObject data) {

	/**
	 * Exactly one of subjectSID and sub must be set. This is only an assertion, active when
	 * assertions are enabled; parse() checks it independently.
	 */
	public CIBAAuthorization {
		assert (subjectSID != null) ^ (sub != null);
		Objects.requireNonNull(claimsSpec);
		Objects.requireNonNull(accessTokenSpec);
		Objects.requireNonNull(idTokenSpec);
	}


	/**
	 * Returns a JSON object representation of this CIBA authorization.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		var o = new JSONObject();

		if (subjectSID != null) {
			o.put("sub_sid", subjectSID.toString());
		}
		if (sub != null) {
			o.put("sub", sub.toString());
		}
		if (authTime != null) {
			// Stored as whole epoch seconds, so any fraction is dropped. For example, 12.7 s past
			// the epoch is stored as 12 and parses back as 12.0 s.
			o.put("auth_time", authTime.getEpochSecond());
		}
		if (acr != null) {
			o.put("acr", acr.toString());
		}
		if (amrList != null) {
			o.put("amr", AMR.toStringList(amrList));
		}
		if (scope != null) {
			o.put("scope", scope.toStringList());
		}
		// The claims spec's keys go at the top level of this object, not under a nested key. They
		// share that namespace with the other keys here, and parse() reads them back from the top
		// level.
		o.putAll(claimsSpec.toJSONObject());
		// access_token and id_token are always written, because both specs are required to be
		// non-null.
		o.put("access_token", accessTokenSpec.toJSONObject());
		o.put("id_token", idTokenSpec.toJSONObject());
		if (data != null) {
			o.put("data", data);
		}
		return o;
	}


	/**
	 * Parses a CIBA authorisation.
	 *
	 * @param jsonObject The JSON object to parse. Must not be
	 *                   {@code null}.
	 *
	 * @return The CIBA authorisation.
	 *
	 * @throws ParseException If the specified JSON object couldn't be
	 *                        parsed to a valid CIBA authorisation.
	 */
	public static CIBAAuthorization parse(final JSONObject jsonObject)
		throws ParseException {

		SID subjectSID = null;

		// A key whose JSON value is null counts as absent. A present value must be a non-blank
		// string, otherwise a ParseException is thrown.
		if (jsonObject.get("sub_sid") != null) {
			subjectSID = new SID(JSONObjectUtils.getNonBlankString(jsonObject, "sub_sid"));
		}

		Subject sub = null;

		if (jsonObject.get("sub") != null) {
			sub = new Subject(JSONObjectUtils.getNonBlankString(jsonObject, "sub"));
		}

		// At least one subject form is required. The check that both are not set together comes
		// after all other fields have been parsed.
		if (subjectSID == null && sub == null) {
			throw new ParseException("Either sub_sid or sub must be specified");
		}

		Instant authTime = null;

		if (jsonObject.get("auth_time") != null) {
			authTime = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "auth_time"));
		}

		ACR acr = null;

		if (jsonObject.get("acr") != null) {
			acr = new ACR(JSONObjectUtils.getNonBlankString(jsonObject, "acr"));
		}

		List<AMR> amrList = null;

		if (jsonObject.get("amr") != null) {
			List<AMR> values = new LinkedList<>();

			for (String v : JSONObjectUtils.getStringList(jsonObject, "amr")) {
				values.add(new AMR(v));
			}

			// AMR values keep their JSON order and cannot be modified afterwards.
			amrList = Collections.unmodifiableList(values);
		}

		Scope scope = Scope.parse(JSONObjectUtils.getStringList(jsonObject, "scope", null));
		ClaimsSpec claimsSpec = ClaimsSpec.parse(jsonObject);

		// If access_token is absent the default spec is used. If id_token is absent it falls back
		// to NONE, so the constructor's non-null rule always holds.
		AccessTokenSpec accessTokenSpec = AccessTokenSpec.DEFAULT;
		if (jsonObject.get("access_token") != null) {
			accessTokenSpec = AccessTokenSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "access_token"));
		}

		IDTokenSpec idTokenSpec = IDTokenSpec.NONE;
		if (jsonObject.get("id_token") != null) {
			idTokenSpec = IDTokenSpec.parse(JSONObjectUtils.getJSONObject(jsonObject, "id_token"));
		}

		JSONObject data = JSONObjectUtils.getJSONObject(jsonObject, "data", null);

		// If both sub_sid and sub are present, this fails only after all other fields parsed
		// without error, so a malformed field is reported first.
		if (subjectSID != null && sub != null) {
			throw new ParseException("The sub_sid and sub parameters are mutually exclusive");
		}

		return new CIBAAuthorization(
			subjectSID,
			sub,
			authTime,
			acr,
			amrList,
			scope,
			claimsSpec,
			accessTokenSpec,
			idTokenSpec,
			data
		);
	}


	/**
	 * Parses a CIBA authorisation.
	 *
	 * @param json The JSON string to parse. Must not be {@code null}.
	 *
	 * @return The CIBA authorisation.
	 *
	 * @throws ParseException If the specified JSON string couldn't be
	 *                        parsed to a valid CIBA authorisation.
	 */
	public static CIBAAuthorization parse(final String json)
		throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}
}
