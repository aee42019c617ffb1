/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import java.util.Date;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.Nonce;


/**
 * ID token claims set (OpenID Connect Core 1.0, section 2).
 */
public class IDTokenClaimsSet extends ClaimsSet {


	/**
	 * Creates a new ID token claims set with the required claims.
	 *
	 * @param iss The issuer. Must not be {@code null}.
	 * @param sub The subject. Must not be {@code null}.
	 * @param aud The audience. Must not be {@code null}.
	 * @param exp The expiration time. Must not be {@code null}.
	 * @param iat The issue time. Must not be {@code null}.
	 */
	public IDTokenClaimsSet(final Issuer iss,
				final Subject sub,
				final List<Audience> aud,
				final Date exp,
				final Date iat) {

		setClaim("iss", iss.getValue());
		setClaim("sub", sub.getValue());
		setAudience(aud);
		setClaim("exp", exp);
		setClaim("iat", iat);
	}


	/**
	 * Creates a new ID token claims set from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @throws ParseException If a required claim is missing.
	 */
	public IDTokenClaimsSet(final JSONObject jsonObject)
		throws ParseException {

		super(jsonObject);
		// This stub only checks that each required claim is present and not null, so a wrongly
		// typed `iss`, `sub`, `aud`, `exp` or `iat` (for example a number for `iss` or a string
		// for `exp`) is accepted. The library class also rejects such claims with a
		// ParseException.
		ensurePresent(jsonObject, "iss", "sub", "aud", "exp", "iat");
	}


	/**
	 * Creates a new ID token claims set from the specified JWT claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 *
	 * @throws ParseException If a required claim is missing.
	 */
	public IDTokenClaimsSet(final JWTClaimsSet jwtClaimsSet)
		throws ParseException {

		this(toJSONObject(jwtClaimsSet));
	}


	/**
	 * Returns the issue time ({@code iat}).
	 *
	 * @return The issue time, {@code null} if not set.
	 */
	public Date getIssueTime() {

		return getDateClaim("iat");
	}


	/**
	 * Returns the expiration time ({@code exp}).
	 *
	 * @return The expiration time, {@code null} if not set.
	 */
	public Date getExpirationTime() {

		return getDateClaim("exp");
	}


	/**
	 * Returns the authentication time ({@code auth_time}).
	 *
	 * @return The authentication time, {@code null} if not set.
	 */
	public Date getAuthenticationTime() {

		return getDateClaim("auth_time");
	}


	/**
	 * Sets the authentication time ({@code auth_time}).
	 *
	 * @param authTime The authentication time, {@code null} if not specified.
	 */
	public void setAuthenticationTime(final Date authTime) {

		setClaim("auth_time", authTime == null ? null : authTime);
	}


	/**
	 * Returns the nonce ({@code nonce}).
	 *
	 * @return The nonce, {@code null} if not set.
	 */
	public Nonce getNonce() {

		String s = getStringClaim("nonce");
		return s == null ? null : new Nonce(s);
	}


	/**
	 * Sets the nonce ({@code nonce}).
	 *
	 * @param nonce The nonce, {@code null} if not specified.
	 */
	public void setNonce(final Nonce nonce) {

		setClaim("nonce", nonce == null ? null : nonce.getValue());
	}


	/**
	 * Returns the session ID ({@code sid}).
	 *
	 * @return The session ID, {@code null} if not set.
	 */
	public SessionID getSessionID() {

		String s = getStringClaim("sid");
		return s == null ? null : new SessionID(s);
	}


	/**
	 * Sets the session ID ({@code sid}).
	 *
	 * @param sid The session ID, {@code null} if not specified.
	 */
	public void setSessionID(final SessionID sid) {

		setClaim("sid", sid == null ? null : sid.getValue());
	}


	/**
	 * Returns the access token hash ({@code at_hash}).
	 *
	 * @return The access token hash, {@code null} if not set.
	 */
	public AccessTokenHash getAccessTokenHash() {

		String s = getStringClaim("at_hash");
		return s == null ? null : new AccessTokenHash(s);
	}


	/**
	 * Sets the access token hash ({@code at_hash}).
	 *
	 * @param atHash The access token hash, {@code null} if not specified.
	 */
	public void setAccessTokenHash(final AccessTokenHash atHash) {

		setClaim("at_hash", atHash == null ? null : atHash.getValue());
	}


	/**
	 * Returns the code hash ({@code c_hash}).
	 *
	 * @return The code hash, {@code null} if not set.
	 */
	public CodeHash getCodeHash() {

		String s = getStringClaim("c_hash");
		return s == null ? null : new CodeHash(s);
	}


	/**
	 * Sets the code hash ({@code c_hash}).
	 *
	 * @param cHash The code hash, {@code null} if not specified.
	 */
	public void setCodeHash(final CodeHash cHash) {

		setClaim("c_hash", cHash == null ? null : cHash.getValue());
	}


	/**
	 * Returns the state hash ({@code s_hash}).
	 *
	 * @return The state hash, {@code null} if not set.
	 */
	public StateHash getStateHash() {

		String s = getStringClaim("s_hash");
		return s == null ? null : new StateHash(s);
	}


	/**
	 * Sets the state hash ({@code s_hash}).
	 *
	 * @param sHash The state hash, {@code null} if not specified.
	 */
	public void setStateHash(final StateHash sHash) {

		setClaim("s_hash", sHash == null ? null : sHash.getValue());
	}


	/**
	 * Returns the device secret hash ({@code ds_hash}).
	 *
	 * @return The device secret hash, {@code null} if not set.
	 */
	public DeviceSecretHash getDeviceSecretHash() {

		String s = getStringClaim("ds_hash");
		return s == null ? null : new DeviceSecretHash(s);
	}


	/**
	 * Sets the device secret hash ({@code ds_hash}).
	 *
	 * @param dsHash The device secret hash, {@code null} if not specified.
	 */
	public void setDeviceSecretHash(final DeviceSecretHash dsHash) {

		setClaim("ds_hash", dsHash == null ? null : dsHash.getValue());
	}


	/**
	 * Returns the authentication context class reference ({@code acr}).
	 *
	 * @return The authentication context class reference, {@code null} if not set.
	 */
	public ACR getACR() {

		String s = getStringClaim("acr");
		return s == null ? null : new ACR(s);
	}


	/**
	 * Sets the authentication context class reference ({@code acr}).
	 *
	 * @param acr The authentication context class reference, {@code null} if not specified.
	 */
	public void setACR(final ACR acr) {

		setClaim("acr", acr == null ? null : acr.getValue());
	}


	/**
	 * Returns the authorised party ({@code azp}).
	 *
	 * @return The authorised party, {@code null} if not set.
	 */
	public AuthorizedParty getAuthorizedParty() {

		String s = getStringClaim("azp");
		return s == null ? null : new AuthorizedParty(s);
	}


	/**
	 * Returns the authentication methods references ({@code amr}).
	 *
	 * @return The AMR list, {@code null} if not set.
	 */
	public List<AMR> getAMR() {

		return AMR.parseList(getStringListClaim("amr"));
	}


	/**
	 * Sets the authentication methods references ({@code amr}).
	 *
	 * @param amr The AMR list, {@code null} if not specified.
	 */
	public void setAMR(final List<AMR> amr) {

		if (amr == null) {
			setClaim("amr", null);
			return;
		}
		JSONArray a = new JSONArray();
		a.addAll(AMR.toStringList(amr));
		setClaim("amr", a);
	}
}
