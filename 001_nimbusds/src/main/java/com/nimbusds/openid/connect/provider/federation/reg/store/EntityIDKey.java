package com.nimbusds.openid.connect.provider.federation.reg.store;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Compound key of the federation client index: the entity ID of the
 * client, the index of the registration slot for the entity (a client
 * may have up to two registrations at a time, the slots are numbered from
 * 1) and the optional tenant ID.
 */
@Immutable
public final class EntityIDKey extends CompoundKeyWithTID {


	/**
	 * The entity ID.
	 */
	private final EntityID entityID;


	/**
	 * The index of the registration slot.
	 */
	private final int index;


	/**
	 * Creates a new entity ID key.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 * @param index    The index of the registration slot.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public EntityIDKey(final EntityID entityID, final int index, final @Nullable TID tenantID) {
		super(tenantID);
		this.entityID = Objects.requireNonNull(entityID);
		this.index = index;
	}


	/**
	 * Returns the entity ID.
	 *
	 * @return The entity ID.
	 */
	public EntityID getEntityID() {
		return entityID;
	}


	/**
	 * Returns the index of the registration slot.
	 *
	 * @return The index.
	 */
	public int getIndex() {
		return index;
	}


	/**
	 * Returns a JSON array representation of this key: the entity ID,
	 * the index and the tenant ID if any.
	 *
	 * @return The JSON array.
	 */
	@Override
	public JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray();
		// The element order is entity ID, index, then tenant ID, and parse reads the elements by
		// this position.
		jsonArray.add(entityID.getValue());
		jsonArray.add(index);
		// With no tenant the third element is omitted rather than null, and parse tells such a key
		// by its array size.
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
		if (o instanceof EntityIDKey that) {
			return index == that.index
				&& entityID.equals(that.entityID)
				&& Objects.equals(getTenantID(), that.getTenantID());
		}
		return false;
	}


	@Override
	public int hashCode() {
		// Equal keys share index, entity ID and tenant ID. This hash therefore agrees with equals
		// only while the superclass hash depends on nothing but the tenant ID.
		return Objects.hash(super.hashCode(), entityID, index);
	}


	/**
	 * Parses an entity ID key from the specified JSON array string.
	 *
	 * @param s The JSON array string. Must not be {@code null}.
	 *
	 * @return The entity ID key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static EntityIDKey parse(final String s)
		throws ParseException {

		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);

			EntityID entityID = new EntityID((String) jsonArray.get(0));
			// Any JSON number is accepted and truncated, e.g. 2.7 gives slot 2. The index isn't
			// checked against the two slots.
			int index = ((Number) jsonArray.get(1)).intValue();

			TID tenantID = null;
			// Elements after the third are ignored.
			if (jsonArray.size() >= 3) {
				tenantID = new TID((String) jsonArray.get(2));
			}

			return new EntityIDKey(entityID, index, tenantID);

		} catch (Exception e) {
			// A missing element, a wrong element type or a null index all surface here as a
			// ParseException.
			throw new ParseException("Illegal entity ID key: " + e.getMessage(), e);
		}
	}
}
