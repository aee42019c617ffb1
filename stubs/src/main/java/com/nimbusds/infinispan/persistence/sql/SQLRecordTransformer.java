/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import java.util.Collection;
import java.util.List;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Condition;
import org.jooq.OrderField;
import org.jooq.SQLDialect;


/**
 * Transformer between Infinispan entries and the rows of an SQL table,
 * run by the {@link SQLStore}.
 *
 * @param <K> The Infinispan entry key type.
 * @param <V> The Infinispan entry value type.
 */
public interface SQLRecordTransformer<K, V> {


	/**
	 * The SQL record transformer initialisation parameters.
	 *
	 * @param sqlDialect The SQL dialect of the database.
	 */
	record InitParameters(SQLDialect sqlDialect) {}


	/**
	 * Initialises the transformer. Called once, before any other method.
	 *
	 * @param initParams The initialisation parameters.
	 */
	void init(final InitParameters initParams);


	/**
	 * Returns the SQL statement to create the table, if it doesn't exist.
	 *
	 * @return The create table statement.
	 */
	String getCreateTableStatement();


	/**
	 * Returns the SQL table name.
	 *
	 * @return The table name.
	 */
	String getTableName();


	/**
	 * Resolves the SQL conditions that select the row of the specified
	 * key.
	 *
	 * @param key The Infinispan entry key.
	 *
	 * @return The selection conditions, to be joined with AND.
	 */
	Collection<Condition> resolveSelectionConditions(final K key);


	/**
	 * Transforms the specified Infinispan entry to an SQL record.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The SQL record.
	 */
	SQLRecord toSQLRecord(final InfinispanEntry<K, V> infinispanEntry);


	/**
	 * Transforms the specified SQL record to an Infinispan entry.
	 *
	 * @param sqlRecord The retrieved SQL record.
	 *
	 * @return The Infinispan entry.
	 */
	InfinispanEntry<K, V> toInfinispanEntry(final RetrievedSQLRecord sqlRecord);


	/**
	 * Returns the key columns by which the expired entry reaper orders
	 * and pages through expired rows.
	 *
	 * @return The key columns, {@code null} if not paging.
	 */
	default @Nullable Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		return null;
	}


	/**
	 * Returns the values of the key columns for the specified key, in
	 * the order of {@link #getKeyColumnsForExpiredEntryReaper()}.
	 *
	 * @param key The Infinispan entry key.
	 *
	 * @return The key column values, {@code null} if not paging.
	 */
	default @Nullable List<Object> getKeyValuesForExpiredEntryReaper(final K key) {
		return null;
	}


	/**
	 * Returns the SQL condition that selects the expired rows.
	 *
	 * @param now The current time, in milliseconds since the epoch.
	 *
	 * @return The expired condition, {@code null} if rows are not
	 *         reaped by the store.
	 */
	default @Nullable Condition getExpiredCondition(final long now) {
		return null;
	}
}
