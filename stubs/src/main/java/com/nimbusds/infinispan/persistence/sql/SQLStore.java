/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import io.reactivex.rxjava3.core.Flowable;
import net.jcip.annotations.ThreadSafe;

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
import org.infinispan.util.concurrent.BlockingManager;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.reactivestreams.Publisher;


/**
 * Infinispan store that writes the cache entries through to an SQL table,
 * with a {@link SQLRecordTransformer} to turn entries into rows and back.
 * Runs the transformer's CREATE TABLE statement at start (and the ALTER
 * statements of an {@link SQLTableTransformer}), then inserts or updates,
 * selects, deletes, iterates, counts and purges expired rows with jOOQ
 * over one JDBC connection. Configured by {@link SQLStoreConfiguration}.
 *
 * @param <K> The cache key type.
 * @param <V> The cache value type.
 */
@ThreadSafe
@ConfiguredBy(SQLStoreConfiguration.class)
public class SQLStore<K, V> implements NonBlockingStore<K, V> {


	/**
	 * The number of expired rows read per batch by the reaper.
	 */
	private static final int PURGE_BATCH_SIZE = 100;


	/**
	 * The record transformer.
	 */
	private SQLRecordTransformer<K, V> transformer;


	/**
	 * The JDBC connection, guarded by its own lock.
	 */
	private Connection connection;


	/**
	 * The jOOQ context over the connection.
	 */
	private DSLContext sql;


	/**
	 * The table.
	 */
	private Table<Record> table;


	/**
	 * Runs the blocking JDBC calls.
	 */
	private BlockingManager blockingManager;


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

		SQLStoreConfiguration config = ctx.getConfiguration();
		blockingManager = ctx.getBlockingManager();
		entryFactory = ctx.getMarshallableEntryFactory();
		timeService = ctx.getTimeService();

		final SQLDialect sqlDialect = SQLDialect.valueOf(config.getSQLDialectName());

		try {
			Class<?> clazz = Class.forName(config.getRecordTransformerClassName(), true, ctx.getGlobalConfiguration().classLoader());
			transformer = (SQLRecordTransformer<K, V>) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new PersistenceException("Couldn't load SQL record transformer " + config.getRecordTransformerClassName() + ": " + e.getMessage(), e);
		}

		transformer.init(new SQLRecordTransformer.InitParameters(sqlDialect));

		return blockingManager.runBlocking(() -> {

			try {
				// This stub opens one JDBC connection through DriverManager and runs every
				// statement on it under one lock, unlike the library store, which takes its
				// connections from a HikariCP pool.
				connection = DriverManager.getConnection(config.getJDBCURL(), config.getJDBCUser(), config.getJDBCPassword());
			} catch (SQLException e) {
				throw new PersistenceException("Couldn't connect to " + config.getJDBCURL() + ": " + e.getMessage(), e);
			}

			sql = DSL.using(connection, sqlDialect);
			table = DSL.table(transformer.getTableName());

			synchronized (connection) {
				sql.execute(transformer.getCreateTableStatement());

				if (transformer instanceof SQLTableTransformer) {
					List<String> columnNames = new LinkedList<>();
					for (Field<?> f: sql.select().from(table).where(DSL.falseCondition()).fetch().fields()) {
						columnNames.add(f.getName().toLowerCase());
					}
					for (String statement: ((SQLTableTransformer) transformer).getTransformTableStatements(columnNames)) {
						sql.execute(statement);
					}
				}
			}

			Loggers.MAIN_LOG.info("[IS0100] Started SQL store for table {} with {} at {}",
				transformer.getTableName(), transformer.getClass().getName(), config.getJDBCURL());

		}, "sql-store-start");
	}


	@Override
	public CompletionStage<Void> stop() {

		return blockingManager.runBlocking(() -> {
			try {
				synchronized (connection) {
					connection.close();
				}
			} catch (SQLException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}, "sql-store-stop");
	}


	@Override
	public Set<Characteristic> characteristics() {

		return EnumSet.of(Characteristic.BULK_READ, Characteristic.EXPIRATION, Characteristic.SHAREABLE);
	}


	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<MarshallableEntry<K, V>> load(final int segment, final Object key) {

		return blockingManager.supplyBlocking(() -> {

			Record record;
			synchronized (connection) {
				record = sql.select().from(table).where(transformer.resolveSelectionConditions((K) key)).fetchAny();
			}

			if (record == null) {
				return null;
			}

			InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(new RetrievedSQLRecord(record));

			if (entry.isExpired(timeService.wallClockTime())) {
				return null;
			}

			return entry.toMarshallableEntry(key, entryFactory, true);

		}, "sql-store-load");
	}


	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Void> write(final int segment, final MarshallableEntry<? extends K, ? extends V> entry) {

		return blockingManager.runBlocking(() -> {

			Metadata metadata = entry.getMetadata() != null ? entry.getMetadata() : new EmbeddedMetadata.Builder().build();

			SQLRecord record = transformer.toSQLRecord(new InfinispanEntry<>(
				entry.getKey(),
				entry.getValue(),
				new InternalMetadataImpl(metadata, entry.created(), entry.lastUsed())));

			Map<Field<?>, Object> fields = record.getFields();

			List<Condition> keyConditions = new ArrayList<>();
			for (Field<?> keyColumn: record.getKeyColumns()) {
				Object value = null;
				for (Map.Entry<Field<?>, Object> field: fields.entrySet()) {
					if (field.getKey().getName().equalsIgnoreCase(keyColumn.getName())) {
						value = field.getValue();
					}
				}
				if (value instanceof Field) {
					keyConditions.add(DSL.field(keyColumn.getName()).eq((Field<Object>) value));
				} else {
					keyConditions.add(DSL.field(keyColumn.getName()).eq(value));
				}
			}

			synchronized (connection) {
				int updated = sql.update(table).set(fields).where(keyConditions).execute();
				if (updated == 0) {
					sql.insertInto(table).set(fields).execute();
				}
			}

		}, "sql-store-write");
	}


	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Boolean> delete(final int segment, final Object key) {

		return blockingManager.supplyBlocking(() -> {
			synchronized (connection) {
				return sql.deleteFrom(table).where(transformer.resolveSelectionConditions((K) key)).execute() > 0;
			}
		}, "sql-store-delete");
	}


	@Override
	public CompletionStage<Void> clear() {

		return blockingManager.runBlocking(() -> {
			synchronized (connection) {
				sql.deleteFrom(table).execute();
			}
		}, "sql-store-clear");
	}


	@Override
	public CompletionStage<Long> size(final IntSet segments) {

		return blockingManager.supplyBlocking(() -> {
			synchronized (connection) {
				return (long) sql.fetchCount(table);
			}
		}, "sql-store-size");
	}


	@Override
	public Publisher<MarshallableEntry<K, V>> publishEntries(final IntSet segments,
								  final Predicate<? super K> filter,
								  final boolean includeValues) {

		return blockingManager.blockingPublisher(Flowable.defer(() -> {

			List<Record> records;
			synchronized (connection) {
				records = sql.select().from(table).fetch();
			}

			long now = timeService.wallClockTime();

			List<MarshallableEntry<K, V>> entries = new ArrayList<>(records.size());
			for (Record record: records) {
				InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(new RetrievedSQLRecord(record));
				if ((filter == null || filter.test(entry.getKey())) && ! entry.isExpired(now)) {
					entries.add(entry.toMarshallableEntry(entry.getKey(), entryFactory, includeValues));
				}
			}
			return Flowable.fromIterable(entries);
		}));
	}


	@Override
	public Publisher<MarshallableEntry<K, V>> purgeExpired() {

		return blockingManager.blockingPublisher(Flowable.defer(() -> {

			Condition expiredCondition = transformer.getExpiredCondition(timeService.wallClockTime());

			if (expiredCondition == null) {
				return Flowable.empty();
			}

			Collection<OrderField<?>> keyColumns = transformer.getKeyColumnsForExpiredEntryReaper();

			List<MarshallableEntry<K, V>> purged = new LinkedList<>();
			List<Object> lastKeyValues = null;

			while (true) {
				synchronized (connection) {
					List<Record> batch;
					if (keyColumns == null) {
						batch = sql.select().from(table).where(expiredCondition).fetch();
					} else if (lastKeyValues == null) {
						batch = sql.select().from(table).where(expiredCondition).orderBy(keyColumns).limit(PURGE_BATCH_SIZE).fetch();
					} else {
						batch = sql.select().from(table).where(expiredCondition).orderBy(keyColumns).seek(lastKeyValues.toArray()).limit(PURGE_BATCH_SIZE).fetch();
					}

					for (Record record: batch) {
						InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(new RetrievedSQLRecord(record));
						sql.deleteFrom(table).where(transformer.resolveSelectionConditions(entry.getKey())).execute();
						purged.add(entry.toMarshallableEntry(entry.getKey(), entryFactory, true));
						lastKeyValues = transformer.getKeyValuesForExpiredEntryReaper(entry.getKey());
					}

					if (keyColumns == null || batch.size() < PURGE_BATCH_SIZE || lastKeyValues == null) {
						break;
					}
				}
			}

			if (! purged.isEmpty()) {
				Loggers.MAIN_LOG.debug("[IS0101] Purged {} expired rows from table {}", purged.size(), transformer.getTableName());
			}

			return Flowable.fromIterable(purged);
		}));
	}
}
