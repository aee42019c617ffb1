/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.jooq.Field;
import org.jooq.impl.DSL;


/**
 * Immutable SQL record.
 */
@Immutable
public class ImmutableSQLRecord implements SQLRecord {


	/**
	 * The key columns.
	 */
	private final List<Field<?>> keyColumns;


	/**
	 * The fields.
	 */
	private final Map<Field<?>, Object> fields;


	/**
	 * Creates a new SQL record with a single key column.
	 *
	 * @param keyColumnName The key column name.
	 * @param fields        The fields, column to value.
	 */
	public ImmutableSQLRecord(final String keyColumnName, final Map<Field<?>, Object> fields) {
		this(List.of(DSL.field(keyColumnName)), fields);
	}


	/**
	 * Creates a new SQL record.
	 *
	 * @param keyColumns The key columns.
	 * @param fields     The fields, column to value.
	 */
	public ImmutableSQLRecord(final List<? extends Field<?>> keyColumns, final Map<Field<?>, Object> fields) {
		this.keyColumns = List.copyOf(keyColumns);
		this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
	}


	@Override
	public List<Field<?>> getKeyColumns() {
		return keyColumns;
	}


	@Override
	public Map<Field<?>, Object> getFields() {
		return fields;
	}
}
