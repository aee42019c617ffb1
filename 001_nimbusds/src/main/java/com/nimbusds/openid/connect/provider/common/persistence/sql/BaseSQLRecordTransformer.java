/*
 * Builds column-to-value entries in a caller-supplied jOOQ field map, choosing the column type
 * from the dialect family held in sqlDialect. Long strings go into Oracle CLOB columns. The
 * "national" variants type SQL Server columns as NVARCHAR. JSON setters first turn the object into
 * a string with SQLFieldTransformer.toSQLString; PostgreSQL then gets it wrapped as a jOOQ JSON
 * value. Every other dialect gets a plain untyped field holding the string.
 */
package com.nimbusds.openid.connect.provider.common.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;

import java.util.Map;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public abstract class BaseSQLRecordTransformer {


	/**
	 * Must be set by the subclass before any setter runs, since every setter dereferences it.
	 */
	protected SQLDialect sqlDialect;


	protected void setLongStringField(final Map<Field<?>, Object> fields,
					  final String fieldName,
					  final @Nullable String fieldValue) {

		// Matches on the family name, so every Oracle-family dialect takes the CLOB branch.
		if ("ORACLE".equals(sqlDialect.family().name())) {

			// Oracle: store as CLOB
			fields.put(DSL.field(fieldName, SQLDataType.CLOB), DSL.val(fieldValue, SQLDataType.CLOB));

		} else {

			// Untyped field: the value goes in as given, so null stays null.
			fields.put(DSL.field(fieldName), fieldValue);
		}
	}


	protected void setNationalLongStringField(final Map<Field<?>, Object> fields,
						  final String fieldName,
						  final @Nullable String fieldValue) {

		// SQL Server is checked before Oracle, though the two families never overlap, so the order
		// has no effect.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {

			fields.put(DSL.field(fieldName, CustomSQLDataTypes.SQLSERVER_NVARCHAR), fieldValue);

		} else if ("ORACLE".equals(sqlDialect.family().name())) {

			// Oracle: store as CLOB
			fields.put(DSL.field(fieldName, SQLDataType.CLOB), DSL.val(fieldValue, SQLDataType.CLOB));

		} else {

			fields.put(DSL.field(fieldName), fieldValue);
		}
	}


	protected void setJSONField(final Map<Field<?>, Object> fields,
				    final String fieldName,
				    final @Nullable JSONObject fieldValue) {

		// Serialised once up front so each branch stores the same string.
		String jsonString = SQLFieldTransformer.toSQLString(fieldValue);

		// Compares family enums rather than names; PostgreSQL needs a typed JSON value, and
		// jsonOrNull passes null through as null.
		if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {

			// PostgreSQL 9.5
			fields.put(DSL.field(fieldName), JSON.jsonOrNull(jsonString));

		} else {

			fields.put(DSL.field(fieldName), jsonString);
		}
	}
	

	/**
	 * Same as setJSONField plus the SQL Server NVARCHAR case; Oracle falls through to a plain
	 * string here, unlike setNationalLongJSONField.
	 */
	protected void setNationalJSONField(final Map<Field<?>, Object> fields,
					    final String fieldName,
					    final @Nullable JSONObject fieldValue) {

		final String jsonString = SQLFieldTransformer.toSQLString(fieldValue);

		if ("SQLSERVER".equals(sqlDialect.family().name())) {

			// SQL Server: store as NVARCHAR
			fields.put(DSL.field(fieldName, CustomSQLDataTypes.SQLSERVER_NVARCHAR), jsonString);

		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {

			// PostgreSQL 9.5
			fields.put(DSL.field(fieldName), JSON.jsonOrNull(jsonString));

		} else {

			fields.put(DSL.field(fieldName), jsonString);
		}
	}


	/**
	 * The most complete JSON setter: NVARCHAR for SQL Server, JSON for PostgreSQL, CLOB for
	 * Oracle, and a plain string for everything else.
	 */
	protected void setNationalLongJSONField(final Map<Field<?>, Object> fields,
						final String fieldName,
						final @Nullable JSONObject fieldValue) {

		final String jsonString = SQLFieldTransformer.toSQLString(fieldValue);

		if ("SQLSERVER".equals(sqlDialect.family().name())) {

			// SQL Server: store as NVARCHAR
			fields.put(DSL.field(fieldName, CustomSQLDataTypes.SQLSERVER_NVARCHAR), jsonString);

		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {

			// PostgreSQL 9.5
			fields.put(DSL.field(fieldName), JSON.jsonOrNull(jsonString));

		} else if ("ORACLE".equals(sqlDialect.family().name())) {

			// Oracle: store as CLOB
			fields.put(DSL.field(fieldName, SQLDataType.CLOB), DSL.val(jsonString, SQLDataType.CLOB));

		} else {

			fields.put(DSL.field(fieldName), jsonString);
		}
	}
}
