package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Compound key of the subject sessions in the Infinispan cache: the SID key
 * with the tenant ID in a multi-tenant deployment.
 */
@Immutable
public final class SIDKeyWithTID extends CompoundKeyWithTID {


	/**
	 * The SID key.
	 */
	private final Base64URL sidKey;


	/**
	 * Creates a new compound SID key.
	 *
	 * @param sidKey   The SID key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public SIDKeyWithTID(final Base64URL sidKey, final @Nullable TID tenantID) {
		// The tenant ID may be null in a single-tenant deployment.
		super(tenantID);
		this.sidKey = Objects.requireNonNull(sidKey);
	}


	/**
	 * Returns the SID key.
	 *
	 * @return The SID key.
	 */
	public Base64URL getSIDKey() {
		return sidKey;
	}


	/**
	 * Returns a JSON array representation of this compound key: the SID
	 * key, followed by the tenant ID if any.
	 *
	 * @return The JSON array.
	 */
	@Override
	public JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(sidKey.toString());
		// Without a tenant the array has a single element, the SID key.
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
		// Equality depends on the SID key and the tenant ID only. hashCode must stay consistent
		// with this if fields are added.
		return o instanceof SIDKeyWithTID that
			&& sidKey.equals(that.sidKey)
			&& Objects.equals(getTenantID(), that.getTenantID());
	}


	@Override
	public int hashCode() {
		// Combines the parent's hash with the SID key; equal keys must keep equal hashes for the
		// cache lookups.
		return Objects.hash(super.hashCode(), sidKey);
	}
}
