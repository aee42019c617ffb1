/*
 * Converts pending CIBA requests, keyed by their recipient, to and from DynamoDB items in a table
 * whose hash key is the recipient's JSON form and, in multi-tenant mode, whose range key is the
 * tenant ID. init must run before any other method, since it fixes the multi-tenant flag and the
 * TTL setting that the key and conversion methods read. toItem writes the request's own JSON plus
 * key attributes, the creation time in milliseconds, the lifetime in milliseconds and the lifetime
 * under ttl. toInfinispanEntry reverses this, turning the creation time back into seconds before
 * the request JSON is parsed.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

@ThreadSafe
public class PendingCIBARequestTransformer extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<CIBARequestRecipient, PendingCIBARequest> {

	
	/**
	 * Flag to indicate if the OP is loaded in a multi-tenant context.
	 */
	private boolean isMultiTenant = false;
	
	
	@Override
	public void init(final InitContext initContext) {

		// Tenant mode is read once here and stays fixed, so the key layout chosen for the table
		// cannot change while the transformer is in use.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		ttlEnabled = initContext.isEnableTTL();
	}


	@Override
	public String getTableName() {
		return "ciba_request_queue";
	}


	@Override
	public String getHashKeyAttributeName() {
		return "rcp";
	}


	@Override
	public String getRangeKeyAttributeName() {
		// A null range key name means the table is keyed by the hash key alone, which is the
		// single-tenant layout.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String getTTLAttributeName() {
		return "ttl"; // "time to live" in sec
	}


	@Override
	public String resolveHashKey(final CIBARequestRecipient key) {

		if (isMultiTenant) {
			// The tenant ID is left out of the hash key because it is stored as the range key, so
			// one recipient in two tenants shares a hash key but differs by range key.
			return key.withoutTenantID().toJSONString();
		} else {
			return key.toJSONString();
		}
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final CIBARequestRecipient key) {

		if (isMultiTenant) {
			return new PrimaryKeyValue(key.withoutTenantID().toJSONString(), key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.toJSONString(), null);
		}
	}


	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<CIBARequestRecipient, PendingCIBARequest> entry) {

		PrimaryKeyValue pk = resolvePrimaryKey(entry.getKey());

		EnhancedDocument.Builder builder = DynamoDBItemTransformer.createDocumentBuilder()
			.json(entry.getValue().toJSONObject().toJSONString())
			.putString(getHashKeyAttributeName(), pk.hashKeyValue());

		// In single-tenant mode resolvePrimaryKey gives a null range value, so no tid attribute is
		// written.
		if (pk.rangeKeyValue() != null) {
			builder.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}

		// Stored in milliseconds; toInfinispanEntry divides by 1000 before parsing.
		builder.putNumber("iat", entry.getValue().created().toEpochMilli());

		// max holds the lifetime in milliseconds, e.g. expiresIn 600 gives max 600000, while ttl
		// keeps the 600 seconds.
		builder.putNumber("max", entry.getValue().expiresIn() * 1000L);
		builder.putNumber("ttl", entry.getValue().expiresIn());

		return builder
			.build()
			.toMap();
	}


	@Override
	public InfinispanEntry<CIBARequestRecipient, PendingCIBARequest> toInfinispanEntry(final Map<String, AttributeValue> item) {

		EnhancedDocument doc = EnhancedDocument.fromAttributeValueMap(item);

		// Convert ms to sec, needed by parse JSON object method
		EnhancedDocument.Builder builder = DynamoDBItemTransformer.createDocumentBuilder()
			.attributeValueMap(item)
			.putNumber("iat", doc.getNumber("iat").longValue() / 1000L)
			.remove("max");

		// The document is rebuilt so the hash key read and the JSON handed to the request parser
		// both see iat in seconds and no max attribute; the metadata is still parsed from the
		// original item.
		doc = builder.build();

		try {
			// In multi-tenant mode the hash key holds no tenant ID, so it is taken from the tid range
			// key, as the recipient was stored.
			CIBARequestRecipient recipient = CIBARequestRecipient.parse(doc.getString(getHashKeyAttributeName()));
			return new InfinispanEntry<>(
				isMultiTenant ? new CIBARequestRecipient(recipient.getSubject(), recipient.getN(), new TID(doc.getString("tid"))) : recipient,
				PendingCIBARequest.parse(JSONObjectUtils.parse(doc.toJson())),
				MetadataUtils.parseMetadata(item));
		} catch (ParseException e) {
			// A malformed recipient or request surfaces to the cache store as a
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
