/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.infinispan.persistence.sql.transformers;


import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;

import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.SQLDialect;


/**
 * Transforms field values to and from their SQL form. String collections
 * are stored as SQL arrays where the dialect has them (H2, PostgreSQL) and
 * as JSON array strings elsewhere.
 */
public class SQLFieldTransformer {


	/**
	 * The SQL dialect.
	 */
	private final SQLDialect sqlDialect;


	/**
	 * Creates a new SQL field transformer.
	 *
	 * @param sqlDialect The SQL dialect.
	 */
	public SQLFieldTransformer(final SQLDialect sqlDialect) {
		this.sqlDialect = sqlDialect;
	}


	/**
	 * Returns {@code true} if the dialect has SQL array columns.
	 *
	 * @return {@code true} for H2 and PostgreSQL.
	 */
	private boolean hasArrays() {
		return SQLDialect.H2.family().equals(sqlDialect.family())
			|| SQLDialect.POSTGRES.family().equals(sqlDialect.family());
	}


	/**
	 * Returns the string form of the specified object.
	 *
	 * @param o The object, {@code null} if not specified.
	 *
	 * @return The string, {@code null} if not specified.
	 */
	public static @Nullable String toString(final @Nullable Object o) {
		return o != null ? o.toString() : null;
	}


	/**
	 * Returns the JSON string of the specified JSON object.
	 *
	 * @param jsonObject The JSON object, {@code null} if not specified.
	 *
	 * @return The JSON string, {@code null} if not specified.
	 */
	public static @Nullable String toSQLString(final @Nullable JSONObject jsonObject) {
		return jsonObject != null ? jsonObject.toJSONString() : null;
	}


	/**
	 * Returns the SQL timestamp of the specified instant.
	 *
	 * @param instant The instant, {@code null} if not specified.
	 *
	 * @return The timestamp, {@code null} if not specified.
	 */
	public static @Nullable Timestamp toTimestamp(final @Nullable Instant instant) {
		return instant != null ? Timestamp.from(instant) : null;
	}


	/**
	 * Returns the instant of the specified SQL timestamp.
	 *
	 * @param timestamp The timestamp, {@code null} if not specified.
	 *
	 * @return The instant, {@code null} if not specified.
	 */
	public static @Nullable Instant parseInstant(final @Nullable Timestamp timestamp) {
		return timestamp != null ? timestamp.toInstant() : null;
	}


	/**
	 * Parses a JSON object from the specified string.
	 *
	 * @param json The JSON object string, {@code null} if not specified.
	 *
	 * @return The JSON object, {@code null} if not specified.
	 *
	 * @throws PersistenceException If parsing failed.
	 */
	public static @Nullable JSONObject parseJSONObject(final @Nullable String json) {
		if (json == null) {
			return null;
		}
		try {
			Object o = new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(json);
			if (o instanceof JSONObject) {
				return (JSONObject) o;
			}
			throw new PersistenceException("Not a JSON object: " + json);
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
	}


	/**
	 * Transforms the specified collection to its SQL form: a string array
	 * for dialects with arrays, else a JSON array string.
	 *
	 * @param collection The collection, {@code null} if not specified.
	 *
	 * @return The SQL value, {@code null} if not specified.
	 */
	public @Nullable Object toSQLCollection(final @Nullable Collection<?> collection) {
		if (collection == null) {
			return null;
		}
		String[] strings = collection.stream().map(SQLFieldTransformer::toString).toArray(String[]::new);
		if (hasArrays()) {
			return strings;
		}
		return JSONValue.toJSONString(List.of(strings));
	}


	/**
	 * Parses the string collection of the specified column, stored as an
	 * SQL array or a JSON array string.
	 *
	 * @param fieldName The column name.
	 * @param sqlRecord The SQL record.
	 *
	 * @return The strings, {@code null} if SQL NULL.
	 *
	 * @throws PersistenceException If parsing failed.
	 */
	public String @Nullable [] parseSQLStringCollection(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		Object value = sqlRecord.get(fieldName);
		if (value == null) {
			return null;
		}
		try {
			if (value instanceof Array) {
				value = ((Array) value).getArray();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		if (value instanceof Object[]) {
			Object[] items = (Object[]) value;
			String[] strings = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				strings[i] = toString(items[i]);
			}
			return strings;
		}
		Object parsed;
		try {
			parsed = new JSONParser(JSONParser.MODE_JSON_SIMPLE).parse(value.toString());
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		if (! (parsed instanceof JSONArray)) {
			throw new PersistenceException("Not a JSON array: " + value);
		}
		return ((JSONArray) parsed).stream().map(SQLFieldTransformer::toString).toArray(String[]::new);
	}
}
