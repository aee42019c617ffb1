package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TenantManager;

/**
 * OIDC client item transformer for DynamoDB persistence.
 *
 * <p>Uses a {@link ClientIDWithTID client ID key entity}.
 */
abstract class ClientIDBasedTransformer<V> implements DynamoDBItemTransformer<ClientIDWithTID,V> {

	/**
	 * Whether multi-tenancy is enabled.
	 */
	protected boolean isMultiTenant = false;
	
	
	@Override
	public void init(final InitContext initContext) {
		
		// If multitenantLUT loaded then we look for a tid attr in the items
		isMultiTenant = TenantManager.isLoadedMultiTenant();
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "client_id";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		
		// The range key exists only when multi-tenancy is on, so a single-tenant table has the
		// client ID alone as its primary key.
		return isMultiTenant ? "tid" : null;
	}


	@Override
	public String resolveHashKey(final ClientIDWithTID key) {
		
		return resolvePrimaryKey(key).hashKeyValue();
	}

	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final ClientIDWithTID key) {
		
		// A null tenant ID yields a hash-only key; in multi-tenant mode that leaves the range key
		// unset.
		if (key.getTenantID() != null) {
			// multi-tenant
			return new PrimaryKeyValue(
				key.getClientID().getValue(),
				key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.getClientID().getValue(), null);
		}
	}
}
