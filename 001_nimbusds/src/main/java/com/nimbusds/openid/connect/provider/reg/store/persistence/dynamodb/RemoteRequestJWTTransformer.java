/*
 * Caches request JWT claims in the DynamoDB "request_jwts" table, keyed by the request URI's
 * string form in the "uri" attribute. On write, the claims JSON is stored with the URI and the
 * entry's cache metadata. On read, the URI is rebuilt from the "uri" attribute, the claims are
 * parsed from the item's JSON, and the metadata is restored.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Remote Request JWT claims item transformer for DynamoDB persistence.
 */
@ThreadSafe
public class RemoteRequestJWTTransformer implements DynamoDBItemTransformer<RequestJWTURI, RequestJWTClaims> {


	@Override
	public String getTableName() {
		return "request_jwts";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "uri";
	}
	
	
	@Override
	public String resolveHashKey(final RequestJWTURI key) {
		// The key's string form is the hash key, so it must match the "uri" value written by
		// toItem.
		return key.toString();
	}
	
	
	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<RequestJWTURI, RequestJWTClaims> infinispanEntry) {
		
		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder()
			.json(infinispanEntry.getValue().toJSONObject().toJSONString())
			.putString(getHashKeyAttributeName(), infinispanEntry.getKey().toString());

		Map<String, AttributeValue> item = b.build().toMap();

		// This is what lets the entry's cache metadata survive a reload.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata());

		return item;
	}
	
	
	@Override
	public InfinispanEntry<RequestJWTURI, RequestJWTClaims> toInfinispanEntry(final Map<String, AttributeValue> item) {
	
		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);
		
		try {
			return new InfinispanEntry<>(
				new RequestJWTURI(new URI(d.getString(getHashKeyAttributeName()))),
				RequestJWTClaims.parse(JSONObjectUtils.parse(d.toJson())),
				MetadataUtils.parseMetadata(item));
			
		} catch (URISyntaxException | ParseException e) {
			// A stored URI that isn't valid syntax, or unparsable claims, fails the load as a
			// persistence error.
			throw new PersistenceException(e);
		}
	}
}
