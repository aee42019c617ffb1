package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.TID;

import java.util.LinkedHashMap;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holder of JWT claims obtained from a request URI (request or PAR JWT).
 */
@Immutable
public class RequestJWTClaims implements JSONAware {
	
	
	private final ClientID clientID;
	
	
	private final JWTClaimsSet claims;
	
	
	private final @Nullable String uriFragment;


	private final @Nullable Issuer tenantIssuerInPAR;


	private final @Nullable TID tenantID;


	public RequestJWTClaims(final ClientID clientID,
				final JWTClaimsSet claims,
				final @Nullable String uriFragment,
				final @Nullable Issuer tenantIssuerInPAR,
				final @Nullable TID tenantID) {
		// Checked only by assert, so null passes through when assertions are disabled.
		assert clientID != null;
		this.clientID = clientID;

		assert claims != null;
		this.claims = claims;

		// The fragment is compared against the request URI's fragment on lookup; null means the
		// URI had none.
		this.uriFragment = uriFragment;
		this.tenantIssuerInPAR = tenantIssuerInPAR;
		this.tenantID = tenantID;
	}


	public ClientID getClientID() {
		return clientID;
	}


	public JWTClaimsSet getClaimsSet() {
		return claims;
	}


	public @Nullable String getFragment() {
		return uriFragment;
	}


	public @Nullable Issuer getTenantIssuerInPAR() {
		return tenantIssuerInPAR;
	}


	public @Nullable TID getTenantID() {
		return tenantID;
	}


	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject(new LinkedHashMap<>());

		// Short fixed keys form the serialised layout read back by parse; renaming one breaks
		// reading of entries already stored.
		o.put("cid", clientID.getValue());
		o.put("clm", claims.toJSONObject());

		// Absent optional values are left out rather than written as JSON null, and parse treats a
		// missing key as null.
		if (uriFragment != null) {
			o.put("frg", uriFragment);
		}

		if (tenantIssuerInPAR != null) {
			o.put("t_iss", tenantIssuerInPAR.getValue());
		}

		if (tenantID != null) {
			o.put("tid", tenantID.getValue());
		}

		return o;
	}


	@Override
	public String toJSONString() {
		return toJSONObject().toJSONString();
	}


	/**
	 * Parses a new request JWT claims instance from the specified JSON
	 * object representation (serialisation).
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The request JWT claims instance.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RequestJWTClaims parse(final JSONObject jsonObject)
		throws ParseException {

		// The client ID and claims are required; a missing "cid" or "clm" key makes parsing fail.
		ClientID clientID = new ClientID(JSONObjectUtils.getString(jsonObject,"cid"));

		JWTClaimsSet jwtClaimsSet;
		try {
			jwtClaimsSet = JWTClaimsSet.parse(JSONObjectUtils.getJSONObject(jsonObject, "clm"));
		} catch (java.text.ParseException e) {
			// Converts the JWT library's checked exception into the SDK ParseException that this
			// method declares, keeping only the message.
			throw new ParseException(e.getMessage());
		}

		String fragment = null;
		// Uses key presence rather than a null value, matching toJSONObject which omits the key
		// when the fragment is null.
		if (jsonObject.containsKey("frg"))
			fragment = JSONObjectUtils.getString(jsonObject, "frg");


		Issuer tenantIssuerInPAR = null;
		if (jsonObject.containsKey("t_iss"))
			tenantIssuerInPAR = new Issuer(JSONObjectUtils.getString(jsonObject, "t_iss"));

		TID tenantID = null;
		if (jsonObject.containsKey("tid"))
			tenantID = new TID(JSONObjectUtils.getString(jsonObject, "tid"));


		return new RequestJWTClaims(clientID, jwtClaimsSet, fragment, tenantIssuerInPAR, tenantID);
	}


	/**
	 * Parses a new request JWT claims instance from the specified JSON
	 * object string representation (serialisation).
	 *
	 * @param jsonObjectString The JSON object string. Must not be
	 *                         {@code null}.
	 *
	 * @return The request JWT claims instance.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static RequestJWTClaims parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
