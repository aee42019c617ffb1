/*
 * Maps current key-store entries, keyed by context and optional tenant ID, to and from items of
 * the jwks DynamoDB table. The context string is the partition key "ctx". In multi-tenant mode the
 * tenant ID is the "tid" range key. The timestamp is stored as a number of epoch seconds and the
 * encrypted JWK set as a JSON string. Loading rebuilds the key from "ctx" and "tid" and the value
 * from "ts" and "jwks". The multi-tenant flag comes from init, which must run before use.
 */
package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;
import com.nimbusds.keystore.impl.persistence.Constants;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Map;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * DynamoDB transformer for the {@link #getTableName() jwks} table.
 *
 * <p>Table attributes:
 *
 * <ul>
 *     <li>Partition key - {@code ctx} the JWK set context.
 *     <li>Range key - {@code tid} the optional tenant ID.
 *     <li>{@code ts} the timestamp (epoch integer).
 *     <li>{@code jwks} JWK set as a JSON object string.
 * </ul>
 */
public class JWKSetTransformer extends CommonTransformer<ContextKey, TimeStampedEncryptedJWKSet> {


	@Override
	public String getTableName() {

		return Constants.JWKS_TABLE_NAME;
	}


	@Override
	public String getHashKeyAttributeName() {

		return "ctx";
	}


	@Override
	public String resolveHashKey(final ContextKey key) {

		assert key != null;
		// Deriving the hash key through resolvePrimaryKey keeps both in step. In multi-tenant mode
		// it also dereferences the tenant ID, which must therefore be set.
		return resolvePrimaryKey(key).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final ContextKey key) {

		if (isMultiTenant) {
			// A null tenant ID in multi-tenant mode fails here, because its value becomes the
			// range key.
			return new PrimaryKeyValue(key.ctx().toString(), key.tenantID().getValue());
		}

		return new PrimaryKeyValue(key.ctx().toString(), null);
	}


	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> infinispanEntry) {

		ContextKey key = infinispanEntry.getKey();

		TimeStampedEncryptedJWKSet value = infinispanEntry.getValue();

		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();

		PrimaryKeyValue pk = resolvePrimaryKey(key);

		b.putString(getHashKeyAttributeName(), pk.hashKeyValue());

		if (isMultiTenant) {
			b.putString(getRangeKeyAttributeName(), pk.rangeKeyValue());
		}

		// Only whole seconds are kept: an instant 700 ms past epoch second 1000 is stored as 1000,
		// so a reloaded timestamp can be earlier than the original.
		b.putNumber("ts", value.ts().getEpochSecond());

		b.putJson("jwks", value.encryptedJWKSet().toString());

		return b.build().toMap();
	}


	@Override
	public InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> toInfinispanEntry(final Map<String, AttributeValue> item) {

		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);

		TID tenantID = null;

		if (isMultiTenant) {
			tenantID = new TID(d.getString(getRangeKeyAttributeName()));
		}

		try {
			// The context comes straight from the "ctx" attribute, and the tenant ID is taken from
			// "tid" only when multi-tenancy is on.
			ContextKey key = new ContextKey(Context.parse(d.getString(getHashKeyAttributeName())), tenantID);

			// The numeric attribute is read back as a long to rebuild the instant at second
			// precision.
			Instant ts = Instant.ofEpochSecond(d.getNumber("ts").longValue());

			EncryptedJWKSet encryptedJWKSet = EncryptedJWKSet.parse(d.getJson("jwks"));

			TimeStampedEncryptedJWKSet value = new TimeStampedEncryptedJWKSet(ts, encryptedJWKSet);

			return new InfinispanEntry<>(key, value, null);

		} catch (Exception e) {
			// Context, number and JSON parsing failures alike are rethrown as a persistence
			// exception.
			throw new PersistenceException(e);
		}
	}
}
