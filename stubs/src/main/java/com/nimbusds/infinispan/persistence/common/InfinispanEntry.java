/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.common;


import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.InternalMetadata;


/**
 * Infinispan cache entry as handed to and returned by the record
 * transformers of the SQL and DynamoDB stores: key, value and optional
 * internal metadata (creation time, lifespan).
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
@Immutable
public class InfinispanEntry<K, V> {


	/**
	 * The entry key.
	 */
	private final K key;


	/**
	 * The entry value.
	 */
	private final V value;


	/**
	 * The optional entry metadata.
	 */
	private final @Nullable InternalMetadata metadata;


	/**
	 * Creates a new Infinispan entry.
	 *
	 * @param key      The key. Must not be {@code null}.
	 * @param value    The value. Must not be {@code null}.
	 * @param metadata The internal metadata, {@code null} if none.
	 */
	public InfinispanEntry(final K key, final V value, final @Nullable InternalMetadata metadata) {
		this.key = key;
		this.value = value;
		this.metadata = metadata;
	}


	/**
	 * Returns the entry key.
	 *
	 * @return The key.
	 */
	public K getKey() {
		return key;
	}


	/**
	 * Returns the entry value.
	 *
	 * @return The value.
	 */
	public V getValue() {
		return value;
	}


	/**
	 * Returns the entry metadata.
	 *
	 * @return The internal metadata, {@code null} if none.
	 */
	public @Nullable InternalMetadata getMetadata() {
		return metadata;
	}
}
