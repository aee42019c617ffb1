package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.tenants.manager.TenantManager;

/**
 * Common DynamoDB transformer.
 */
public abstract class CommonTransformer<K,V> implements DynamoDBItemTransformer<K,V> {


	/**
	 * If {@code true} multi-tenancy is supported and the primary key
	 * comprises the partition and range keys.
	 */
	protected boolean isMultiTenant = false;


	@Override
	public void init(final InitContext initContext) {

		// Multi-tenancy is read once at init, and both the range key name and the item layout
		// depend on it.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
	}


	@Override
	public String getRangeKeyAttributeName() {
		// In single-tenant mode a null range key name means the table has a partition key only.
		return isMultiTenant ? "tid" : null;
	}
}
