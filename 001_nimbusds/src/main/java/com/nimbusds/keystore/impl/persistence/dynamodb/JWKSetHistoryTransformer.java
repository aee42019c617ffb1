/*
 * Maps key-store history entries, keyed by a timestamped context key and holding an encrypted JWK
 * set, to and from items of the jwks_history DynamoDB table. The partition key "k" holds the key's
 * JSON array form with the tenant ID stripped. In multi-tenant mode the tenant ID goes into the
 * separate "tid" range attribute. Reading an item reverses this by parsing the hash key array and
 * taking the tenant from "tid". The multi-tenant flag is set in init, so that must run before any
 * key or item is resolved.
 */
package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedContextKey;
import com.nimbusds.keystore.impl.persistence.Constants;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * DynamoDB transformer for the {@link #getTableName() jwks_history} table.
 *
 * <p>Table attributes:
 *
 * <ul>
 *     <li>Partition key - {@code k} the timestamped JWK set context key.
 *     <li>Range key - {@code tid} the optional tenant ID.
 *     <li>{@code jwks} JWK set as a JSON object string.
 * </ul>
 */
public class JWKSetHistoryTransformer extends CommonTransformer<TimeStampedContextKey, EncryptedJWKSet> {


	@Override
	public String getTableName() {

		return Constants.JWKS_HISTORY_TABLE_NAME;
	}


	@Override
	public String getHashKeyAttributeName() {

		return "k";
	}


	@Override
	public String resolveHashKey(final TimeStampedContextKey key) {

		// Stripping the tenant ID makes the hash key a two-element array of epoch seconds and
		// context string, e.g. a key at epoch second 1000 serialises as [1000,"<ctx>"], so the
		// same context and time share one partition across tenants.
		return key.withRemovedTenantID().toString();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final TimeStampedContextKey key) {

		if (isMultiTenant) {
			// In multi-tenant mode the key must carry a non-null tenant ID, because its value
			// becomes the range key.
			return new PrimaryKeyValue(resolveHashKey(key), key.key().tenantID().getValue());
		}

		return new PrimaryKeyValue(resolveHashKey(key), null);
	}


	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> infinispanEntry) {

		final TimeStampedContextKey key = infinispanEntry.getKey();
		final EncryptedJWKSet value = infinispanEntry.getValue();

		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();

		PrimaryKeyValue pk = resolvePrimaryKey(key);

		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());

		// The range attribute is written only in multi-tenant mode, since getRangeKeyAttributeName
		// returns null otherwise.
		if (isMultiTenant) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}

		// The encrypted set is stored as its JSON object string, which EncryptedJWKSet.parse reads
		// back when loading.
		b.putJson("jwks", value.toString());

		return b.build().toMap();
	}


	@Override
	public InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> toInfinispanEntry(final Map<String, AttributeValue> item) {

		final EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);

		TID tenantID = null;

		if (isMultiTenant) {
			tenantID = new TID(d.getString(getRangeKeyAttributeName()));
		}

		try {
			// The hash key is parsed here rather than with TimeStampedContextKey.parse because it
			// never holds a tenant ID; the tenant comes from the range attribute above.
			List<Object> jsonArray = JSONArrayUtils.parse(d.getString(getHashKeyAttributeName()));
			// Element 0 must come back from the JSON parser as a Long; any other type fails the
			// cast and is wrapped below.
			Instant ts = Instant.ofEpochSecond((long)jsonArray.get(0));
			Context ctx = Context.parse((String) jsonArray.get(1));

			TimeStampedContextKey key = new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID));
			final EncryptedJWKSet value = EncryptedJWKSet.parse(d.getJson("jwks"));

			return new InfinispanEntry<>(key, value, null);

		} catch (Exception e) {
			// Any failure, including a bad cast, a missing array element or malformed JSON,
			// surfaces as a persistence exception.
			throw new PersistenceException(e);
		}
	}
}
