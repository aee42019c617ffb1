/* Stand-in for the maker's library class of this name: only the members that this program calls.
 * It keeps the items in memory, in place of the DynamoDB service, which can't be had here. */
package com.nimbusds.infinispan.persistence.dynamodb;


import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.Loggers;

import io.reactivex.rxjava3.core.Flowable;
import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.commons.configuration.ConfiguredBy;
import org.infinispan.commons.time.TimeService;
import org.infinispan.commons.util.IntSet;
import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.Metadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.InitializationContext;
import org.infinispan.persistence.spi.MarshallableEntry;
import org.infinispan.persistence.spi.MarshallableEntryFactory;
import org.infinispan.persistence.spi.NonBlockingStore;
import org.infinispan.persistence.spi.PersistenceException;
import org.reactivestreams.Publisher;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;


/**
 * Infinispan store that writes the cache entries through to a DynamoDB
 * table, with a {@link DynamoDBItemTransformer} to turn entries into
 * items and back. The tables are kept in memory for the life of the JVM,
 * in place of the DynamoDB service: a map of items keyed by the hash key
 * value and, if the transformer has one, the range key value, shared by
 * the stores of the same table. Configured by
 * {@link DynamoDBStoreConfiguration}.
 *
 * @param <K> The cache key type.
 * @param <V> The cache value type.
 */
@ThreadSafe
@ConfiguredBy(DynamoDBStoreConfiguration.class)
public class DynamoDBStore<K, V> implements NonBlockingStore<K, V> {


	/**
	 * The primary key of an item in a table.
	 *
	 * @param hashKey  The hash key value.
	 * @param rangeKey The range key value, {@code null} if none.
	 */
	private record ItemKey(String hashKey, @Nullable String rangeKey) {}


	/**
	 * The in-memory tables, by full table name.
	 */
	private static final Map<String, Map<ItemKey, Map<String, AttributeValue>>> TABLES = new ConcurrentHashMap<>();


	/**
	 * The item transformer.
	 */
	private DynamoDBItemTransformer<K, V> transformer;


	/**
	 * The table.
	 */
	private Map<ItemKey, Map<String, AttributeValue>> table;


	/**
	 * Creates the entries handed to Infinispan.
	 */
	private MarshallableEntryFactory<K, V> entryFactory;


	/**
	 * The time service, for expiration.
	 */
	private TimeService timeService;


	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Void> start(final InitializationContext ctx) {

		DynamoDBStoreConfiguration config = ctx.getConfiguration();
		entryFactory = ctx.getMarshallableEntryFactory();
		timeService = ctx.getTimeService();

		try {
			Class<?> clazz = Class.forName(config.getItemTransformerClassName(), true, ctx.getGlobalConfiguration().classLoader());
			transformer = (DynamoDBItemTransformer<K, V>) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new PersistenceException("Couldn't load DynamoDB item transformer " + config.getItemTransformerClassName() + ": " + e.getMessage(), e);
		}

		final boolean enableTTL = config.isEnableTTL();
		transformer.init(() -> enableTTL);

		String tableName = config.getTablePrefix() + transformer.getTableName();
		table = TABLES.computeIfAbsent(tableName, name -> new ConcurrentHashMap<>());

		Loggers.MAIN_LOG.info("[IS0200] Started in-memory DynamoDB store for table {} with {}", tableName, transformer.getClass().getName());

		return CompletableFuture.completedFuture(null);
	}


	@Override
	public CompletionStage<Void> stop() {

		return CompletableFuture.completedFuture(null);
	}


	@Override
	public Set<Characteristic> characteristics() {

		return EnumSet.of(Characteristic.BULK_READ, Characteristic.EXPIRATION, Characteristic.SHAREABLE);
	}


	/**
	 * Returns the string of a key attribute value, of type S or N.
	 *
	 * @param value The attribute value, {@code null} if not present.
	 *
	 * @return The string, {@code null} if not present.
	 */
	private static @Nullable String keyString(final @Nullable AttributeValue value) {

		if (value == null) {
			return null;
		}
		// A key attribute of type B gives null here, so write rejects an item whose hash key is
		// binary, whereas DynamoDB itself accepts binary key attributes.
		return value.s() != null ? value.s() : value.n();
	}


	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<MarshallableEntry<K, V>> load(final int segment, final Object key) {

		PrimaryKeyValue pk = transformer.resolvePrimaryKey((K) key);

		Map<String, AttributeValue> item = table.get(new ItemKey(
			pk.hashKeyValue(),
			transformer.getRangeKeyAttributeName() != null ? pk.rangeKeyValue() : null));

		if (item == null) {
			return CompletableFuture.completedFuture(null);
		}

		InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(new LinkedHashMap<>(item));

		if (entry.isExpired(timeService.wallClockTime())) {
			return CompletableFuture.completedFuture(null);
		}

		return CompletableFuture.completedFuture(entry.toMarshallableEntry(key, entryFactory, true));
	}


	@Override
	public CompletionStage<Void> write(final int segment, final MarshallableEntry<? extends K, ? extends V> entry) {

		Metadata metadata = entry.getMetadata() != null ? entry.getMetadata() : new EmbeddedMetadata.Builder().build();

		Map<String, AttributeValue> item = new LinkedHashMap<>(transformer.toItem(new InfinispanEntry<>(
			entry.getKey(),
			entry.getValue(),
			new InternalMetadataImpl(metadata, entry.created(), entry.lastUsed()))));

		String hashKey = keyString(item.get(transformer.getHashKeyAttributeName()));

		if (hashKey == null) {
			throw new PersistenceException("Item without hash key attribute " + transformer.getHashKeyAttributeName());
		}

		String rangeKey = null;

		if (transformer.getRangeKeyAttributeName() != null) {
			rangeKey = keyString(item.get(transformer.getRangeKeyAttributeName()));
		}

		table.put(new ItemKey(hashKey, rangeKey), item);

		return CompletableFuture.completedFuture(null);
	}


	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Boolean> delete(final int segment, final Object key) {

		PrimaryKeyValue pk = transformer.resolvePrimaryKey((K) key);

		Map<String, AttributeValue> removed = table.remove(new ItemKey(
			pk.hashKeyValue(),
			transformer.getRangeKeyAttributeName() != null ? pk.rangeKeyValue() : null));

		return CompletableFuture.completedFuture(removed != null);
	}


	@Override
	public CompletionStage<Void> clear() {

		table.clear();
		return CompletableFuture.completedFuture(null);
	}


	@Override
	public CompletionStage<Long> size(final IntSet segments) {

		return CompletableFuture.completedFuture((long) table.size());
	}


	@Override
	public Publisher<MarshallableEntry<K, V>> publishEntries(final IntSet segments,
								  final Predicate<? super K> filter,
								  final boolean includeValues) {

		return Flowable.defer(() -> {

			long now = timeService.wallClockTime();

			List<MarshallableEntry<K, V>> entries = new ArrayList<>();
			for (Map<String, AttributeValue> item: table.values()) {
				InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(new LinkedHashMap<>(item));
				if ((filter == null || filter.test(entry.getKey())) && ! entry.isExpired(now)) {
					entries.add(entry.toMarshallableEntry(entry.getKey(), entryFactory, includeValues));
				}
			}
			return Flowable.fromIterable(entries);
		});
	}


	@Override
	public Publisher<MarshallableEntry<K, V>> purgeExpired() {

		return Flowable.defer(() -> {

			long now = timeService.wallClockTime();

			List<MarshallableEntry<K, V>> purged = new ArrayList<>();
			for (Map.Entry<ItemKey, Map<String, AttributeValue>> stored: table.entrySet()) {
				InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(new LinkedHashMap<>(stored.getValue()));
				if (entry.isExpired(now) && table.remove(stored.getKey(), stored.getValue())) {
					purged.add(entry.toMarshallableEntry(entry.getKey(), entryFactory, true));
				}
			}
			return Flowable.fromIterable(purged);
		});
	}
}
