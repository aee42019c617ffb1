/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql;


import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Field;
import org.jooq.Record;


/**
 * SQL record (table row) retrieved from the database. Columns are looked
 * up by name regardless of case, since databases such as H2 report
 * unquoted names in upper case.
 */
@Immutable
public class RetrievedSQLRecord {


	/**
	 * The jOOQ record.
	 */
	private final Record record;


	/**
	 * Creates a new retrieved SQL record.
	 *
	 * @param record The jOOQ record.
	 */
	public RetrievedSQLRecord(final Record record) {
		this.record = record;
	}


	/**
	 * Finds the field of the specified column.
	 *
	 * @param name The column name.
	 *
	 * @return The field, {@code null} if the record has no such column.
	 */
	private @Nullable Field<?> field(final String name) {
		for (Field<?> f: record.fields()) {
			if (f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}


	/**
	 * Returns the value of the specified column.
	 *
	 * @param name The column name.
	 *
	 * @return The value, {@code null} if SQL NULL or the column is not
	 *         present.
	 */
	public @Nullable Object get(final String name) {
		Field<?> f = field(name);
		return f != null ? record.get(f) : null;
	}


	/**
	 * Returns the value of the specified column, converted to the
	 * specified type.
	 *
	 * @param name The column name.
	 * @param type The type.
	 *
	 * @return The value, {@code null} if SQL NULL or the column is not
	 *         present.
	 */
	public <T> @Nullable T get(final String name, final Class<? extends T> type) {
		Field<?> f = field(name);
		return f != null ? record.get(f, type) : null;
	}
}
