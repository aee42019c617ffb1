package com.nimbusds.openid.connect.provider.authz.session.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.authz.session.AuthenticationSession;
import com.nimbusds.openid.connect.provider.common.persistence.dynamodb.BaseDynamoDBItemTransformerWithTTL;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * DynamoDB persistence transformer for authentication session instances.
 */
@ThreadSafe
public class AuthenticationSessionTransformer
	extends BaseDynamoDBItemTransformerWithTTL
	implements DynamoDBItemTransformer<String, AuthenticationSession> {
	
	
	public void init(final InitContext initContext) {
		
		// The TTL flag is stored here and read again in toItem when the metadata is added.
		ttlEnabled = initContext.isEnableTTL();
	}
	
	
	/**
	 * Returns the DynamoDB table name for authentication session
	 * items.
	 *
	 * @return The constant {@code auth_sessions}, must not be
	 *        {@code null}.
	 */
	public String getTableName() {
		
		return "auth_sessions";
	}
	
	
	/**
	 * Returns the attribute name for the authentication session 
	 * identifier hash key.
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
	 * OpenID Connect authentication session to a DynamoDB item,
	 * represented as an {@code AttributeValue} map.
	 *
	 * @param infinispanEntry The Infinispan cache entry representing
	 *                        the authentication session. Must not be
	 *                        {@code null}.
	 *
	 * @return The item, represented as a string-to-attribute value
	 *         map, must not be {@code null}.
	 */
	public Map<String, AttributeValue> toItem(final InfinispanEntry<String, AuthenticationSession> infinispanEntry) {

		// The session JSON, with metadata included, fills the item, and the "sid" attribute is
		// written after it, so the cache key replaces any "sid" the JSON holds.
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder()
			.json(infinispanEntry.getValue().toJSONObject(true).toJSONString())
			.putString(getHashKeyAttributeName(), infinispanEntry.getKey());

		EnhancedDocument d = b.build();
		Map<String, AttributeValue> item = d.toMap();

		// Expiry and other entry metadata are added after the document is converted, into the same
		// attribute map, and a TTL attribute is written only when TTL is enabled.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);

		return item;
	}
	
	
	/**
	 * Maps the specified DynamoDB item, represented as an {@code
	 * AttributeValue} map, to an Infinispan cache entry representing
	 * an OpenID Connect authentication session.
	 *
	 * @param item The item to transform, represented as a
	 *             string-to-attribute value map. Must not be
	 *             {@code null}.
	 *
	 * @return The corresponding Infinispan cache entry representing
	 *         the authentication session, must not be {@code null}.
	 */
	public InfinispanEntry<String, AuthenticationSession> toInfinispanEntry(final Map<String, AttributeValue> item) {

		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);

		try {
			// The whole item, including sid and the metadata attributes, is passed back to the
			// session parser, so that parser has to allow those extra members.
			return new InfinispanEntry<>(
				d.getString(getHashKeyAttributeName()),
				AuthenticationSession.parse(JSONObjectUtils.parse(d.toJson())),
				MetadataUtils.parseMetadata(item));

		} catch (ParseException e) {
			// A session parse failure is wrapped as an Infinispan PersistenceException for the
			// cache store.
			throw new PersistenceException(e);
		}
	}
}
