/*
 * Lets ProtoStream marshal a TID as a single string field holding its getValue result; on read,
 * the TID constructor rebuilds it without any parsing step.
 */
package com.nimbusds.keystore.impl.proto;

import com.nimbusds.tenants.manager.TID;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(TID.class)
public class TIDProtoAdapter {

	@ProtoFactory
	public TID create(final String value) {
		return new TID(value);
	}

	@ProtoField(number = 1)
	public String getValue(final TID tenantID) {
		return tenantID.getValue();
	}
	
}
