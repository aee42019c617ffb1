/*
 * Maps tenants to rows of a SQL "tenants" table and back, and supplies per-dialect DDL that
 * creates the table or adds columns missing from older tables. init stores the dialect that the
 * DDL methods and toSQLRecord branch on. On write, the tenant's string properties become one JSON
 * object in props and its metadata JSON goes to metadata, with the bind type picked per dialect
 * family. On read, both are parsed back, and a null enabled column means enabled.
 */
package com.nimbusds.tenants.registry.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Transformer between in-memory and SQL tenant data. Can handle the
 * installation of the required SQL {@code tenants} table, including
 * future transformations.
 *
 * <p>The "tenants" SQL table has a non-nullable {@code tid} primary key
 * column of for the tenant ID string ({@link TID#getValue()}).
 *
 * <p>The {@code props} column stores the tenant properties in JSON format.
 *
 * <p>If the optional {@code enabled} column is not present (i.e. an older
 * 'tenants' SQL table is used) all tenants are treated as enabled when
 * read.
 */
public class TenantTransformer implements SQLRecordTransformer<TID,Tenant>, SQLTableTransformer {


	/**
	 * The tenants table SQL dialect.
	 */
	private SQLDialect sqlDialect;


	/**
	 * Must run before getCreateTableStatement, getTransformTableStatements and toSQLRecord, which
	 * all read the dialect.
	 */
	public void init(final InitParameters initParams) {

		sqlDialect = initParams.sqlDialect();
	}


	public String getCreateTableStatement() {

		// Dialects are checked in order and the first match returns. SQL Server and Oracle are
		// matched by enum name, and any other dialect reaches the exception at the end.
		if (SQLDialect.H2.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS tenants " +
				"(tid VARCHAR(50) NOT NULL, props VARCHAR(80000) NOT NULL, enabled BOOLEAN DEFAULT TRUE, metadata VARCHAR(80000), PRIMARY KEY (tid))";
		}

		if (SQLDialect.MYSQL.equals(sqlDialect) || SQLDialect.MARIADB.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS tenants " +
				"(tid VARCHAR(50) NOT NULL, props JSON NOT NULL, enabled BOOLEAN DEFAULT TRUE, metadata JSON, PRIMARY KEY (tid)) " +
				"CHARACTER SET utf8";
		}

		if (SQLDialect.POSTGRES.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS tenants " +
				"(tid TEXT NOT NULL, props JSON NOT NULL, enabled BOOLEAN DEFAULT TRUE, metadata JSON, CONSTRAINT pk_tenants PRIMARY KEY (tid))";
		}

		if ("SQLSERVER2016".equals(sqlDialect.name())) {

			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='tenants' and xtype='U') " + // Transact-SQL syntax
				"CREATE TABLE tenants " +
				"(tid VARCHAR(50) NOT NULL, props NVARCHAR(MAX) NOT NULL, enabled BIT DEFAULT 1, metadata NVARCHAR(MAX), CONSTRAINT pk_tenants PRIMARY KEY (tid))";
		}

		if ("ORACLE18C".equals(sqlDialect.name())) {

			return "CREATE TABLE tenants " +
				"(tid VARCHAR2(50) NOT NULL, props NCLOB NOT NULL, enabled NUMBER(1,0) DEFAULT 1, metadata NCLOB, PRIMARY KEY (tid))";
		}

		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	/**
	 * Returns ALTER statements for the columns absent from the given names, compared exactly and
	 * in lower case. Only H2, MySQL/MariaDB and PostgreSQL produce statements; other dialects get
	 * an empty list. The enabled column is added before metadata because the H2 and MySQL metadata
	 * statements place it AFTER enabled. For example, PostgreSQL with columns [tid, props] gets
	 * two statements, enabled then metadata.
	 */
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		List<String> alterStatements = new LinkedList<>();

		if (! columnNames.contains("enabled")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS tenants ADD COLUMN IF NOT EXISTS enabled BOOLEAN DEFAULT TRUE AFTER props");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect) || SQLDialect.MARIADB.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE tenants ADD COLUMN enabled BOOLEAN DEFAULT 1 AFTER props");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS tenants ADD COLUMN enabled BOOLEAN DEFAULT TRUE");
			}
		}

		if (! columnNames.contains("metadata")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS tenants ADD COLUMN IF NOT EXISTS metadata VARCHAR(10000) AFTER enabled");
			}

			if (SQLDialect.MYSQL.equals(sqlDialect) || SQLDialect.MARIADB.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE tenants ADD COLUMN metadata JSON AFTER enabled");
			}

			if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS tenants ADD COLUMN metadata JSON");
			}
		}

		return alterStatements;
	}


	public String getTableName() {

		return "tenants";
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final TID key) {

		// Rows are selected by a single equality on the tid column.
		return Collections.singleton(DSL.field("tid", String.class).equal(key.getValue()));
	}


	public SQLRecord toSQLRecord(final InfinispanEntry<TID, Tenant> infinispanEntry) {

		Map<Field<?>, Object> fields = new HashMap<>();

		// The key column comes from the map key, not from the tenant value.
		fields.put(DSL.field("tid"), infinispanEntry.getKey().getValue());

		fields.put(DSL.field("enabled"), infinispanEntry.getValue().isEnabled());

		JSONObject propsJSONObject = new JSONObject();
		// Only properties listed by stringPropertyNames are written, each as a JSON string value.
		for(final String propName: infinispanEntry.getValue().getTenantProperties().stringPropertyNames()) {
			propsJSONObject.put(propName, infinispanEntry.getValue().getTenantProperties().getProperty(propName));
		}

		// PostgreSQL gets a jOOQ JSON value for its JSON column, SQL Server an NVARCHAR-typed
		// field and Oracle a CLOB bind. Other dialects, such as H2 and MySQL, get the plain JSON
		// string.
		if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("props"), JSON.json(propsJSONObject.toJSONString()));
		} else if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("props", CustomSQLDataTypes.SQLSERVER_NVARCHAR), propsJSONObject.toJSONString());
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("props", SQLDataType.CLOB), DSL.val(propsJSONObject.toJSONString(), SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("props"), propsJSONObject.toJSONString());
		}

		JSONObject metadata = infinispanEntry.getValue().getMetadata();
		// A tenant without metadata is written as SQL NULL; jsonOrNull keeps that null for
		// PostgreSQL.
		String metadataString = metadata != null ? metadata.toJSONString() : null;
		if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("metadata"), JSON.jsonOrNull(metadataString));
		} else if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("metadata", CustomSQLDataTypes.SQLSERVER_NVARCHAR), metadataString);
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("metadata", SQLDataType.CLOB), DSL.val(metadataString, SQLDataType.CLOB));
		} else {
			fields.put(DSL.field("metadata"), metadataString);
		}

		// The record names tid as its key column.
		return new ImmutableSQLRecord("tid", fields);
	}


	public InfinispanEntry<TID, Tenant> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		TID tid = new TID(sqlRecord.get("tid", String.class));

		boolean enabled = true;

		// A null enabled value, as in tables created before the column existed, leaves the tenant
		// enabled.
		if (sqlRecord.get("enabled") != null) {
			// For backwards compatibility with older 'tenants' tables
			enabled = sqlRecord.get("enabled", Boolean.class);
		}

		Properties props = new Properties();

		try {
			// Each JSON member is read back as a string property, and any parse failure is
			// rethrown as a PersistenceException.
			JSONObject jsonObject = JSONObjectUtils.parse(sqlRecord.get("props", String.class));

			for (String key: jsonObject.keySet()) {
				props.setProperty(key, JSONObjectUtils.getString(jsonObject, key));
			}

		} catch (ParseException e) {
			throw new PersistenceException(e);
		}

		JSONObject metadata = null;
		// A null metadata column leaves the tenant's metadata null rather than an empty object.
		if (sqlRecord.get("metadata") != null) {
			try {
				metadata = JSONObjectUtils.parse(sqlRecord.get("metadata", String.class));
			} catch (ParseException e) {
				throw new PersistenceException(e);
			}
		}

		return new InfinispanEntry<>(tid, new Tenant(enabled, tid, props, metadata), null);
	}
}
