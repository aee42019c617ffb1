/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.common;


import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.Metadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.MarshallableEntry;
import org.infinispan.persistence.spi.MarshallableEntryFactory;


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


	/**
	 * Returns {@code true} if the entry has expired.
	 *
	 * @param now The current time, in milliseconds since the epoch.
	 *
	 * @return {@code true} if expired.
	 */
	public boolean isExpired(final long now) {

		return metadata != null && metadata.created() > -1 && metadata.lifespan() > -1
			&& metadata.created() + metadata.lifespan() <= now;
	}


	/**
	 * Turns this entry into an Infinispan marshallable entry, for the
	 * stores that run the record transformers.
	 *
	 * @param key          The key, as Infinispan has it.
	 * @param entryFactory The marshallable entry factory.
	 * @param includeValue {@code false} to create a key only entry.
	 *
	 * @return The marshallable entry.
	 */
	public MarshallableEntry<K, V> toMarshallableEntry(final Object key,
							   final MarshallableEntryFactory<K, V> entryFactory,
							   final boolean includeValue) {

		if (! includeValue) {
			return entryFactory.create(key);
		}

		if (metadata == null) {
			return entryFactory.create(key, value);
		}

		Metadata actual = metadata instanceof InternalMetadataImpl ? ((InternalMetadataImpl) metadata).actual() : metadata;

		return entryFactory.create(key, value, actual, null, metadata.created(), metadata.lastUsed());
	}
}
