package com.nimbusds.tenants.registry.proto;

import com.nimbusds.tenants.manager.TID;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Tenant ID Protostream adapter.
 */
@ProtoAdapter(TID.class)
public class TIDProtoAdapter {

	
	/**
	 * Creates a tenant ID from the specified value.
	 *
	 * @param value A tenant ID value.
	 */
	@ProtoFactory
	public TID create(final String value) {
		// The string is the only field written for a tenant ID, so it is all that is needed to
		// rebuild one when reading back.
		return new TID(value);
	}


	/**
	 * Returns the value of a tenant ID.
	 *
	 * @param tenantID The tenant ID. Must not be {@code null}.
	 */
	@ProtoField(1)
	public String getValue(final TID tenantID) {
		// The getter's field number 1 must stay stable, as stored or remote data written earlier
		// is read by this number.
		return tenantID.getValue();
	}
}
