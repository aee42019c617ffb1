package com.nimbusds.tenants.registry.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;

import java.util.Map;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Transformer between in-memory and DynamoDB tenant data.
 *
 * <ul>
 *     <li>The "tenants" DynamoDB table has a single hash key {@code tid},
 *         which holds the tenant ID as a string.
 * </ul>
 */
public class TenantTransformer implements DynamoDBItemTransformer<TID,Tenant> {


	/**
	 * Returns the name of the DynamoDB table for storage of tenants.
	 *
	 * @return "tenants".
	 */
	public String getTableName() {
		// Table name for tenant items; the hash key is the tid attribute.
		return "tenants";
	}


	/**
	 * Returns the name of the hash key attribute for the tenants table.
	 *
	 * @return {@code tid}.
	 */
	public String getHashKeyAttributeName() {
		return "tid";
	}


	/**
	 * Resolves the specified in-memory tenant map key to a DynamoDB hash
	 * key string value.
	 *
	 * @param key The tenant map key.
	 *
	 * @return The corresponding hash key string value.
	 */
	@Override
	public String resolveHashKey(final TID key) {
		// The plain tenant ID string is the DynamoDB hash key, matching the tid attribute.
		return key.getValue();
	}


	/**
	 * Transforms the specified in-memory tenant map entry to its
	 * DynamoDB item representation.
	 *
	 * @param infinispanEntry Tenant key-value entry. Must not be
	 *                        {@code null}.
	 *
	 * @return The DynamoDB item representation of the tenant.
	 */
	public Map<String, AttributeValue> toItem(final InfinispanEntry<TID, Tenant> infinispanEntry) {
		// The item holds the tenant's whole JSON form, converted attribute by attribute into a
		// DynamoDB item.
		return EnhancedDocument
			.fromJson(infinispanEntry.getValue().toJSONString())
			.toMap();
	}


	/**
	 * Transforms the specified DynamoDB item representation of a
	 * tenant to the corresponding Infinispan key-value entry.
	 *
	 * @param item The tenant DynamoDB item. Must not be {@code null}.
	 *
	 * @return The corresponding Infinispan entry.
	 */
	public InfinispanEntry<TID, Tenant> toInfinispanEntry(final Map<String, AttributeValue> item) {

		Tenant tenant;

		try {
			// The item is turned back into JSON and parsed as a multi-tenant tenant; a parse
			// failure becomes a PersistenceException for the store.
			tenant = Tenant.parseForMultiTenantDeployment(EnhancedDocument.fromAttributeValueMap(item).toJson());
		} catch (ParseException e) {
			throw new PersistenceException(e);
		}

		// The entry key is taken from the parsed tenant's ID, not from the item's hash key.
		return new InfinispanEntry<>(tenant.getTenantID(), tenant, null);
	}
}
