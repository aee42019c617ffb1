/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.Map;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import org.checkerframework.checker.nullness.qual.Nullable;

import software.amazon.awssdk.enhanced.dynamodb.AttributeConverterProvider;
import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;


/**
 * Transformer between Infinispan entries and DynamoDB items (AWS SDK v2
 * attribute value maps), run by the {@link DynamoDBStore}.
 *
 * @param <K> The Infinispan entry key type.
 * @param <V> The Infinispan entry value type.
 */
public interface DynamoDBItemTransformer<K, V> {


	/**
	 * The DynamoDB item transformer initialisation context.
	 */
	interface InitContext {


		/**
		 * Returns {@code true} if the time-to-live attribute of the
		 * items is enabled.
		 *
		 * @return {@code true} if TTL is enabled.
		 */
		boolean isEnableTTL();
	}


	/**
	 * Creates a new document builder with the default attribute
	 * converters.
	 *
	 * @return The document builder.
	 */
	static EnhancedDocument.Builder createDocumentBuilder() {
		return EnhancedDocument.builder()
			.attributeConverterProviders(AttributeConverterProvider.defaultProvider());
	}


	/**
	 * Initialises the transformer. Called once, before any other method.
	 *
	 * @param initContext The initialisation context.
	 */
	default void init(final InitContext initContext) {
	}


	/**
	 * Returns the base name of the DynamoDB table.
	 *
	 * @return The table name.
	 */
	String getTableName();


	/**
	 * Returns the name of the hash key attribute.
	 *
	 * @return The hash key attribute name.
	 */
	String getHashKeyAttributeName();


	/**
	 * Returns the name of the range key attribute.
	 *
	 * @return The range key attribute name, {@code null} if none.
	 */
	default @Nullable String getRangeKeyAttributeName() {
		return null;
	}


	/**
	 * Returns the name of the time-to-live attribute.
	 *
	 * @return The TTL attribute name, {@code null} if none.
	 */
	default @Nullable String getTTLAttributeName() {
		return null;
	}


	/**
	 * Resolves the hash key value of the specified Infinispan entry key.
	 *
	 * @param key The Infinispan entry key.
	 *
	 * @return The hash key value.
	 */
	String resolveHashKey(final K key);


	/**
	 * Resolves the primary key value of the specified Infinispan entry
	 * key. The default has the hash key value only.
	 *
	 * @param key The Infinispan entry key.
	 *
	 * @return The primary key value.
	 */
	default PrimaryKeyValue resolvePrimaryKey(final K key) {
		return new PrimaryKeyValue(resolveHashKey(key), null);
	}


	/**
	 * Transforms the specified Infinispan entry to a DynamoDB item.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The item.
	 */
	Map<String, AttributeValue> toItem(final InfinispanEntry<K, V> infinispanEntry);


	/**
	 * Transforms the specified DynamoDB item to an Infinispan entry.
	 *
	 * @param item The item.
	 *
	 * @return The Infinispan entry.
	 */
	InfinispanEntry<K, V> toInfinispanEntry(final Map<String, AttributeValue> item);
}
