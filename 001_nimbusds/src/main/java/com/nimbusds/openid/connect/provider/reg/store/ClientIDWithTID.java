package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Connect client identifier with optional tenant ID.
 */
@Immutable
public final class ClientIDWithTID extends CompoundKeyWithTID {
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * Creates a new OpenID Connect client identifier with no associated
	 * tenant.
	 *
	 * @param clientID The client identifier. Must not be {@code null}.
	 */
	public ClientIDWithTID(final ClientID clientID) {
		this(clientID, null);
	}
	
	
	/**
	 * Creates a new OpenID Connect client identifier with optional
	 * tenant.
	 *
	 * @param clientID The client identifier. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if unknown or no
	 *                 multi-tenancy is used.
	 */
	public ClientIDWithTID(final ClientID clientID, final @Nullable TID tenantID) {
		super(tenantID);
		// Only an assertion guards this, so with assertions disabled a null client ID is stored
		// and later fails in equals or hashCode.
		assert clientID != null;
		this.clientID = clientID;
	}
	
	
	/**
	 * Gets the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns a JSON array representation of this key with optional
	 * tenant.
	 *
	 * @return The JSON array representation.
	 */
	public JSONArray toJSONArray() {
	
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(clientID.getValue());
		// The tenant element is appended only when present, giving a one-element array for
		// tenant-less keys and two elements otherwise; parse reads back both forms.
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
		if (! (o instanceof ClientIDWithTID)) {
			return false;
		}
		ClientIDWithTID that = (ClientIDWithTID) o;
		// Tenant IDs are compared null-safely, so a key without a tenant never equals the same
		// client ID with a tenant.
		return clientID.equals(that.clientID) && Objects.equals(getTenantID(), that.getTenantID());
	}
	
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, keeping keys usable in hash-based
		// caches.
		return Objects.hash(clientID, getTenantID());
	}
	
	
	/**
	 * Parses an OpenID Connect client ID with optional tenant from the
	 * specified JSON array representation. The tenant ID may be
	 * omitted.
	 *
	 * @param s The JSON array string representation of the key.
	 *
	 * @return The OpenID Connect client ID with tenant.
	 *
	 * @throws ParseException If the JSON array string representation
	 *                        couldn't be parsed.
	 */
	public static ClientIDWithTID parse(final String s)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);
			
			// A non-string first element, an empty array or malformed JSON all throw here and are
			// turned into a ParseException by the catch below.
			ClientID clientID = new ClientID((String)jsonArray.get(0));
			
			TID tenantID = null;
			// Elements beyond the second are ignored.
			if (jsonArray.size() >= 2) {
				tenantID = new TID((String)jsonArray.get(1));
			}
			
			return new ClientIDWithTID(clientID, tenantID);
			
		} catch (Exception e) {
		
			// Malformed OAuth 2.0 client ID with tenant
			throw new ParseException("Illegal key: " + e.getMessage(), e);
		}
	}
}
