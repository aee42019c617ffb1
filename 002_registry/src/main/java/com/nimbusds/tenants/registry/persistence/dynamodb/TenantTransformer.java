/*
 * Maps cache entries to items in the DynamoDB table named by Constants.TABLE_NAME, keyed by the
 * "tid" attribute holding the tenant ID string. An item is built from the tenant's JSON, and
 * reading parses the item's JSON back into a tenant.
 */
package com.nimbusds.tenants.registry.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.registry.persistence.Constants;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Tenant transformer for DynamoDB.
 */
public class TenantTransformer implements DynamoDBItemTransformer<TID,Tenant> {


	@Override
	public String getTableName() {
		return Constants.TABLE_NAME;
	}


	@Override
	public String getHashKeyAttributeName() {
		return "tid";
	}


	@Override
	public String resolveHashKey(final TID key) {
		return key.getValue();
	}


	@Override
	public Item toItem(final InfinispanEntry<TID, Tenant> ispnEntry) {
		// Only the value is written; the key is not added separately.
		return Item.fromJSON(ispnEntry.getValue().toJSONString());
	}


	@Override
	public InfinispanEntry<TID, Tenant> toInfinispanEntry(final Item item) {

		Tenant tenant;

		try {
			// A parse failure is rethrown as an Infinispan PersistenceException.
			tenant = Tenant.parseForMultiTenantDeployment(item.toJSON());
		} catch (ParseException e) {
			throw new PersistenceException(e);
		}

		// The entry's key is taken from the parsed tenant's own ID, not from the item's hash key
		// attribute.
		return new InfinispanEntry<>(tenant.getTenantID(), tenant, null);
	}
}
