/*
 * Stores a client's JWK set in the DynamoDB "client_jwks" table, keyed by client ID and, with
 * tenants, by tenant ID. On write, the set's JSON is merged with explicit key attributes and the
 * entry's cache metadata. On read, the key comes back from those attributes and the set from the
 * "keys" attribute, and the metadata is restored.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Remote JWK set item transformer for DynamoDB persistence.
 */
@ThreadSafe
public class RemoteJWKSetTransformer extends ClientIDBasedTransformer<JWKSet> {


	@Override
	public String getTableName() {
		return "client_jwks";
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<ClientIDWithTID, JWKSet> infinispanEntry) {
		
		// The key attributes are written explicitly, because the JWK set JSON doesn't contain
		// them.
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder()
			.json(JSON.toJSON(infinispanEntry.getValue().toJSONObject()))
			.putString(getHashKeyAttributeName(), pk.hashKeyValue());

		// A range key value exists only for a tenant-scoped key; for example, tenant "t1" gives
		// tid="t1".
		if (pk.rangeKeyValue() != null) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}
		
		Map<String, AttributeValue> item = b.build().toMap();

		// These metadata attributes are read back by MetadataUtils.parseMetadata on load.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata());
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<ClientIDWithTID, JWKSet> toInfinispanEntry(final Map<String, AttributeValue> item) {
		
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			ClientID clientID = new ClientID(d.getString(getHashKeyAttributeName()));
			// Outside multi-tenant mode the tenant ID is left null, and any tid attribute is
			// ignored.
			TID tid = isMultiTenant ? new TID(d.getString(getRangeKeyAttributeName())) : null;
			
			JWKSet jwkSet;
			
			if (d.isPresent("keys")) {
				// The whole item, including the key and metadata attributes, is parsed here. That
				// is why the set is rebuilt from its keys below.
				jwkSet = JWKSet.parse(d.toJson());
			} else {
				// No keys attribute, use an empty JWK set
				jwkSet = new JWKSet();
			}
			
			// Keep only the keys
			jwkSet = new JWKSet(jwkSet.getKeys());
			
			return new InfinispanEntry<>(new ClientIDWithTID(clientID, tid), jwkSet, MetadataUtils.parseMetadata(item));
			
		} catch (Exception e) {
			// Any failure, including a malformed key, surfaces as a persistence error.
			throw new PersistenceException(e);
		}

	}
}
