package com.nimbusds.openid.connect.provider.authz.session.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.ConsentSession;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * DynamoDB persistence transformer for consent session instances.
 */
@ThreadSafe
public class ConsentSessionTransformer
	extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<String, ConsentSession> {
	
	
	public void init(final InitContext initContext) {
		
		// The TTL flag is stored here and read again in toItem when the metadata is added.
		ttlEnabled = initContext.isEnableTTL();
	}
	
	
	/**
	 * Returns the DynamoDB table name for consent session items.
	 *
	 * @return The constant {@code consent_sessions}, must not be
	 *        {@code null}.
	 */
	public String getTableName() {
		
		return "consent_sessions";
	}
	
	
	/**
	 * Returns the attribute name for the consent session identifier
	 * hash key.
	 *
	 * @return The constant {@code sid}, must not be {@code null}.
	 */
	public String getHashKeyAttributeName() {
		
		return "sid";
	}
	
	
	/**
	 * Returns the attribute name for the time-to-live value.
	 *
	 * @return The constant {@code ttl}, must not be {@code null}.
	 */
	public String getTTLAttributeName() {
		
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final String key) {
		// The cache key is used unchanged as the DynamoDB hash key value.
		return key;
	}
	
	
	/**
	 * Maps the specified Infinispan cache entry representing an
	 * OpenID Connect consent session to a DynamoDB item, represented
	 * as an {@code AttributeValue} map.
	 *
	 * @param infinispanEntry The Infinispan cache entry representing
	 *                        the consent session. Must not be
	 *                        {@code null}.
	 *
	 * @return The item, represented as a string-to-attribute value
	 *         map, must not be {@code null}.
	 */
	public Map<String, AttributeValue> toItem(final InfinispanEntry<String, ConsentSession> infinispanEntry) {

		// The consent session JSON, with metadata included, fills the item, and the "sid"
		// attribute is written after it, so the cache key replaces any "sid" from the JSON.
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder()
			.json(infinispanEntry.getValue().toJSONObject(true).toJSONString())
			.putString(getHashKeyAttributeName(), infinispanEntry.getKey());

		EnhancedDocument d = b.build();

		Map<String, AttributeValue> item = d.toMap();

		// The entry metadata, and a TTL attribute only when TTL is enabled, are added to the
		// converted attribute map.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);

		return item;
	}
	
	
	/**
	 * Maps the specified DynamoDB item, represented as an
	 * {@code AttributeValue} map, to an Infinispan cache entry
	 * representing an OpenID Connect consent session.
	 *
	 * @param item The item to transform, represented as a
	 *             string-to-attribute value map. Must not be
	 *             {@code null}.
	 *
	 * @return The corresponding Infinispan cache entry representing
	 *         the consent session, must not be {@code null}.
	 */
	public InfinispanEntry<String, ConsentSession> toInfinispanEntry(final Map<String, AttributeValue> item) {

		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);

		try {
			// The full item JSON, including sid and the metadata attributes, goes to
			// ConsentSession.parse, which takes what it needs from that object.
			return new InfinispanEntry<>(
				d.getString(getHashKeyAttributeName()),
				ConsentSession.parse(JSONObjectUtils.parse(d.toJson())),
				MetadataUtils.parseMetadata(item));

		} catch (ParseException e) {
			// A consent session parse failure is wrapped as an Infinispan PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
