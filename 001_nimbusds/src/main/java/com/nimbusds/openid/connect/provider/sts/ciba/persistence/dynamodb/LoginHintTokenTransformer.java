/*
 * Converts login hint token authorisation cache entries into DynamoDB items of the
 * "login_hint_tokens" table and back again. init must run first, because it fixes whether the
 * tenant ID acts as range key and whether TTL metadata is written. toItem merges the
 * authorisation's JSON with the primary key attributes and the entry metadata. toInfinispanEntry
 * reverses this: it rebuilds the key from "id" and, in multi-tenant mode, "tid", and parses the
 * item back into an authorisation.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * DynamoDB item transformer for login hint token authorisations.
 */
@ThreadSafe
public class LoginHintTokenTransformer extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<LoginHintTokenKey, LoginHintTokenAuthorization> {

	
	/**
	 * {@code true} if multi-tenancy is enabled, {@code false} for
	 * single-tenant mode.
	 */
	private boolean isMultiTenant = false;
	
	
	@Override
	public void init(final InitContext initContext) {
		// Read once here; getRangeKeyAttributeName, resolvePrimaryKey and toInfinispanEntry all
		// branch on it, so calling them before init treats the store as single-tenant.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		ttlEnabled = initContext.isEnableTTL();
	}
	
	
	@Override
	public String getTableName() {
		return "login_hint_tokens";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "id";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		// A null range key name means the table is keyed by the hash key alone.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String getTTLAttributeName() {
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final LoginHintTokenKey key) {
		return key.getTokenKey().toString();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final LoginHintTokenKey key) {
		if (isMultiTenant) {
			// The token key string becomes the hash key and the tenant ID value becomes the range
			// key.
			return new PrimaryKeyValue(key.getTokenKey().toString(), key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.getTokenKey().toString(), null);
		}
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<LoginHintTokenKey, LoginHintTokenAuthorization> infinispanEntry) {
		
		PrimaryKeyValue primaryKey = resolvePrimaryKey(infinispanEntry.getKey());
		
		// The authorisation's JSON fields become top-level attributes, and the hash key attribute
		// is added to the same document.
		EnhancedDocument.Builder builder = DynamoDBItemTransformer.createDocumentBuilder()
			.json(infinispanEntry.getValue().toJSONObject().toJSONString())
			.putString(getHashKeyAttributeName(), primaryKey.hashKeyValue());
			
		// The range key attribute is added only when resolvePrimaryKey supplied one, which happens
		// in multi-tenant mode.
		if (primaryKey.rangeKeyValue() != null) {
			builder.putString(getRangeKeyAttributeName(), primaryKey.rangeKeyValue());
		}
		
		Map<String, AttributeValue> item = builder.build().toMap();
		
		// Metadata is added to the finished map; the TTL flag set in init decides whether an
		// expiry attribute is included.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<LoginHintTokenKey, LoginHintTokenAuthorization> toInfinispanEntry(final Map<String, AttributeValue> item) {
		EnhancedDocument document = EnhancedDocument.fromAttributeValueMap(item);
		
		// The tenant ID is read back only in multi-tenant mode, matching how toItem wrote the
		// "tid" attribute.
		var tokenKey = new LoginHintTokenKey(
			new Base64URL(document.getString(getHashKeyAttributeName())),
			isMultiTenant ? new TID(document.getString("tid")) : null
		);
		
		try {
			// The whole item, including key and metadata attributes, is handed to the parser as
			// JSON.
			return new InfinispanEntry<>(
				tokenKey,
				LoginHintTokenAuthorization.parse(JSONObjectUtils.parse(document.toJson())),
				MetadataUtils.parseMetadata(item));
			
		} catch (ParseException e) {
			// Parse failures are rethrown as Infinispan persistence errors, so callers see a
			// storage failure rather than an OAuth parse exception.
			throw new PersistenceException(e);
		}
	}
}
