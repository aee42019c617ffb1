package com.nimbusds.tenants.registry.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.Tenant;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

/**
 * Tenant Protostream adapter.
 */
@ProtoAdapter(Tenant.class)
public class TenantProtoAdapter {

	
	/**
	 * Creates a tenant from the specified JSON object string.
	 *
	 * @param value The string for the tenant JSON object.
	 *
	 * @return The corresponding tenant.
	 */
	@ProtoFactory
	public Tenant create(final String value) {
		try {
			// The whole tenant travels as a single JSON string in field 1, so any tenant field is
			// carried without a schema change as long as the JSON parser accepts it.
			return Tenant.parseForMultiTenantDeployment(value);
		} catch (ParseException e) {
			// The factory cannot throw a checked exception, so an unparseable stored tenant
			// surfaces as an unchecked failure during unmarshalling.
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Returns the tenant as a JSON object string.
	 *
	 * @param tenant The tenant. Must not be {@code null}.
	 *
	 * @return The JSON object string for the tenant.
	 */
	@ProtoField(1)
	public String getValue(final Tenant tenant) {
		// This must produce JSON that parseForMultiTenantDeployment accepts, or a written tenant
		// could not be read back.
		return tenant.toJSONString();
	}
}
