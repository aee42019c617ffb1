package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web session bootstrap token data.
 *
 * @param idTokenIAT      The ID token iat claim.
 * @param idTokenAuthTime The ID token auth_time claim.
 * @param idTokenACR      The ID token acr claim.
 * @param idTokenAMR      The ID token amr claim.
 */
public record WebSessionBootstrapTokenData(Date idTokenIAT,
					   @Nullable Date idTokenAuthTime,
					   @Nullable ACR idTokenACR,
					   @Nullable List<AMR> idTokenAMR) {


	/**
	 * Returns a JSON object representation of this web session
	 * bootstrap token data.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		// JSONize the ID token
		JSONObject idToken = new JSONObject();

		// Dates are written as whole seconds since the epoch, so milliseconds are dropped and a
		// round trip through parse can differ by up to 999 ms.
		idToken.put("iat", DateUtils.toSecondsSinceEpoch(idTokenIAT));

		// Optional claims are left out when null rather than written as JSON null; parse reads a
		// missing key back as null.
		if (idTokenAuthTime != null) {
			idToken.put("auth_time", DateUtils.toSecondsSinceEpoch(idTokenAuthTime));
		}

		if (idTokenACR != null) {
			idToken.put("acr", idTokenACR.getValue());
		}

		if (idTokenAMR != null) {
			idToken.put("amr", AMR.toStringList(idTokenAMR));
		}

		// JSONize the token data
		JSONObject tokenData = new JSONObject();
		tokenData.put("id_token", idToken);
		return tokenData;
	}


	/**
	 * Parses a web session bootstrap token data from the specified JSON
	 * object representation.
	 *
	 * @param tokenData The JSON object. Must not be {@code null}.
	 *
	 * @return The web session bootstrap data.
	 *
	 * @throws ParseException On a parse exception.
	 */
	public static WebSessionBootstrapTokenData parse(final @Nullable JSONObject tokenData)
		throws ParseException {

		// A null argument is rejected with a ParseException rather than a NullPointerException.
		if (tokenData == null) {
			throw new ParseException("Missing token data");
		}

		// Parse the ID token
		JSONObject idToken = JSONObjectUtils.getJSONObject(tokenData, "id_token");
		// iat is required: if id_token or iat is missing, getJSONObject or getLong throws a
		// ParseException.
		Date idTokenIAT = DateUtils.fromSecondsSinceEpoch(JSONObjectUtils.getLong(idToken, "iat"));

		Date idTokenAuthTime = null;
		// Only a present key is parsed. A present but non-numeric value still fails the parse.
		if (idToken.containsKey("auth_time")) {
			idTokenAuthTime = DateUtils.fromSecondsSinceEpoch(JSONObjectUtils.getLong(idToken,"auth_time"));
		}

		String acrValue = JSONObjectUtils.getString(idToken, "acr", null);
		ACR acr = acrValue == null ? null : new ACR(acrValue);

		List<String> amrValues = JSONObjectUtils.getStringList(idToken, "amr", null);
		List<AMR> amrs = amrValues == null ? null : AMR.parseList(amrValues);

		return new WebSessionBootstrapTokenData(idTokenIAT, idTokenAuthTime, acr, amrs);
	}
}
