/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.assurance.claims;


import java.util.Collection;
import java.util.Map;

import net.minidev.json.JSONObject;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;


/**
 * Request for a set of verified claims, a {@code verified_claims} element
 * of an OpenID Connect claims request (OpenID Connect for Identity
 * Assurance 1.0): the requested claims with the requested
 * {@code verification} element. Immutable.
 */
public class VerifiedClaimsSetRequest extends ClaimsSetRequest {


	/**
	 * The verification element, {@code null} if not specified.
	 */
	private final JSONObject verification;


	/**
	 * Creates a new verified claims set request.
	 *
	 * @param entries      The claim entries. Must not be {@code null}.
	 * @param verification The {@code verification} element,
	 *                     {@code null} if not specified.
	 */
	public VerifiedClaimsSetRequest(final Collection<ClaimsSetRequest.Entry> entries,
					final JSONObject verification) {

		super(entries);
		this.verification = verification;
	}


	/**
	 * Returns the {@code verification} element.
	 *
	 * @return The verification JSON object, {@code null} if not
	 *         specified.
	 */
	public JSONObject getVerificationJSONObject() {

		return verification;
	}


	/**
	 * Returns the {@code verified_claims} JSON object, with the
	 * {@code verification} and {@code claims} members.
	 *
	 * @return The JSON object.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		if (verification != null) {
			o.put("verification", verification);
		}
		o.put("claims", super.toJSONObject());
		return o;
	}


	/**
	 * Parses a verified claims set request from a {@code verified_claims}
	 * JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The verified claims set request.
	 *
	 * @throws ParseException If parsing failed.
	 */
	@SuppressWarnings("unchecked")
	public static VerifiedClaimsSetRequest parse(final JSONObject jsonObject)
		throws ParseException {

		Object v = jsonObject.get("verification");
		JSONObject verification = null;
		if (v instanceof Map) {
			verification = new JSONObject((Map<String, ?>) v);
		} else if (v != null) {
			throw new ParseException("The verification element must be a JSON object");
		}

		Object c = jsonObject.get("claims");
		JSONObject claims = new JSONObject();
		if (c instanceof Map) {
			claims.putAll((Map<String, ?>) c);
		} else if (c != null) {
			throw new ParseException("The claims element of verified_claims must be a JSON object");
		}

		return new VerifiedClaimsSetRequest(ClaimsSetRequest.parse(claims).getEntries(), verification);
	}
}
