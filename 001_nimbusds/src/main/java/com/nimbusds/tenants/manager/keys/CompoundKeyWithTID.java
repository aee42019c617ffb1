package com.nimbusds.tenants.manager.keys;

import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONAware;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of cache keys that carry an optional tenant ID, with a JSON
 * array representation.
 */
public abstract class CompoundKeyWithTID implements JSONAware {


	/**
	 * The tenant ID, {@code null} if none.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new compound key.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	protected CompoundKeyWithTID(final @Nullable TID tenantID) {
		this.tenantID = tenantID;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if none.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns the JSON array representation of this key.
	 *
	 * @return The JSON array.
	 */
	public abstract JSONArray toJSONArray();


	@Override
	public String toJSONString() {
		return toJSONArray().toJSONString();
	}


	@Override
	public String toString() {
		// Logging a key prints its JSON array form.
		return toJSONString();
	}


	@Override
	public int hashCode() {
		// The hash uses only the tenant ID, and a null ID hashes to 0. Equality is left to
		// subclasses, which should keep it consistent with this hash.
		return Objects.hashCode(tenantID);
	}
}
