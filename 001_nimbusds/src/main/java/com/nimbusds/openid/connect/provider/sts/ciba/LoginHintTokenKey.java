package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Compound key for {@code login_hint_token}s.
 */
@Immutable
public final class LoginHintTokenKey extends CompoundKeyWithTID {
	
	
	/**
	 * The {@code login_hint_token} key.
	 */
	private final Base64URL tokenKey;
	
	
	/**
	 * Creates a new {@code login_hint_token} key.
	 *
	 * @param tokenKey The {@code login_hint_token} key. Must not be
	 *                 {@code null}.
	 * @param tenantID The associated tenant ID, {@code null} if none.
	 */
	public LoginHintTokenKey(final Base64URL tokenKey, @Nullable final TID tenantID) {
		// The tenant ID may be null; the superclass keeps it for equality and hashing.
		super(tenantID);
		assert tokenKey != null;
		this.tokenKey = tokenKey;
	}
	
	
	/**
	 * Returns the {@code login_hint_token} key.
	 *
	 * @return The key.
	 */
	public Base64URL getTokenKey() {
		return tokenKey;
	}
	
	
	/**
	 * Returns a JSON array representation of this compound key.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(getTokenKey().toString());
		// The tenant element is omitted when null, so a one-element array means no tenant, which
		// parse relies on.
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		return jsonArray;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof LoginHintTokenKey that) {
			// Both the token key and the tenant must match, so equal token keys of different
			// tenants are distinct entries.
			return Objects.equals(getTokenKey(), that.getTokenKey())
				&& Objects.equals(getTenantID(), that.getTenantID());
		}
		return false;
	}
	
	
	@Override
	public int hashCode() {
		// Combining the superclass hash with the token key keeps hashing consistent with equals,
		// which compares both fields.
		return Objects.hash(super.hashCode(), getTokenKey());
	}
	
	
	/**
	 * Parses a compound {@code login_hint_token} key from the specified
	 * JSON array.
	 *
	 * @param s The JSON array to parse. Must not be {@code null}.
	 *
	 * @return The parsed {@code login_hint_token} key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static LoginHintTokenKey parse(final String s)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);
			
			Base64URL tokenKey = new Base64URL((String) jsonArray.get(0));
			
			TID tenantID = null;
			// Elements beyond the second are ignored.
			if (jsonArray.size() >= 2) {
				tenantID = new TID((String) jsonArray.get(1));
			}
			
			return new LoginHintTokenKey(tokenKey, tenantID);
			
		} catch (Exception e) {
			throw new ParseException("Illegal login hint token key: " + e.getMessage(), e);
		}
	}
}
