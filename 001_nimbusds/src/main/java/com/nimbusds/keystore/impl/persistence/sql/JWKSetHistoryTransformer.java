/*
 * Maps history entries, each keyed by a timestamp plus a context key, onto rows of the
 * jwks_history table and back. The column set and the primary key both depend on the tenancy flag
 * and the dialect that the base class init sets, so init must run before any other method here.
 * Writes go through toSQLRecord, which lays out ts, ctx, an optional tid and the JWK set text,
 * with setJWKs supplying the dialect-specific jwks value. Reads go through toInfinispanEntry,
 * which parses the same columns back, and resolveSelectionConditions matches one row on the same
 * columns that toSQLRecord names as the record key.
 */
package com.nimbusds.keystore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedContextKey;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Transformer for {@link TimeStampedContextKey} and {@link EncryptedJWKSet}
 * entries to/from SQL {@link com.nimbusds.infinispan.persistence.sql.SQLRecord}
 * rows.
 */
public class JWKSetHistoryTransformer extends CommonTransformer<TimeStampedContextKey, EncryptedJWKSet> {


	@Override
	public String getCreateTableStatement() {

		// Every branch emits the same columns in the same order (ts, ctx, optional tid, jwks) and
		// changes only the column types and the if-not-exists idiom. The primary key is ts and
		// ctx, plus tid in multi-tenant mode, so one context can hold many history rows at
		// distinct timestamps.
		if (SQLDialect.H2.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS jwks_history " +
				"(ts TIMESTAMP NOT NULL, ctx VARCHAR(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR(50) NOT NULL, " : "") + "jwks VARCHAR(500000) NOT NULL, " +
				"PRIMARY KEY (ts, ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS jwks_history (ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"ctx VARCHAR(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR(50) NOT NULL, " : "") + "jwks JSON NOT NULL, " +
				"PRIMARY KEY (ts, ctx"+ ((isMultiTenant) ? ", tid" : "") + ")) " +
				"CHARACTER SET utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

			return  "CREATE TABLE IF NOT EXISTS jwks_history " +
				"(ts TIMESTAMP NOT NULL, ctx TEXT NOT NULL, " + ((isMultiTenant) ? "tid TEXT NOT NULL, " : "") + "jwks JSON NOT NULL, " +
				"CONSTRAINT pk_jwks_history PRIMARY KEY (ts, ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// SQL Server has no CREATE TABLE IF NOT EXISTS, so the create is guarded by a
			// sysobjects lookup for a user table (xtype 'U') with this name.
			return  "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='jwks_history' and xtype='U') CREATE TABLE jwks_history " +
				"(ts DATETIME NOT NULL, ctx VARCHAR(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR(50) NOT NULL, " : "") + "jwks VARCHAR(MAX) NOT NULL, " +
				"CONSTRAINT pk_jwks_history PRIMARY KEY (ts, ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			// This branch matches the exact dialect name, while setJWKs matches any dialect in the
			// ORACLE family and binds jwks as a CLOB to fit this column.
			return  "CREATE TABLE jwks_history " +
				"(ts TIMESTAMP(0) NOT NULL, ctx VARCHAR2(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR2(50) NOT NULL, " : "") + "jwks CLOB NOT NULL, " +
				"PRIMARY KEY (ts, ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else {
			// Dialects are matched exactly here, not by family, so any dialect not listed above
			// ends in a PersistenceException, even one in a listed family.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public String getTableName() {

		return "jwks_history";
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final TimeStampedContextKey key) {
		
		// Example: in multi-tenant mode, a key with tenant "t1" yields the single condition ts =
		// <timestamp> AND ctx = <context string> AND tid = 't1'; without tenancy the tid term is
		// dropped. The Instant goes through the same toTimestamp conversion as in toSQLRecord, so
		// stored and queried values compare alike.
		if (isMultiTenant) {

			return Collections.singleton(DSL.field("ts", Timestamp.class).equal(SQLFieldTransformer.toTimestamp(key.ts()))
				.and(DSL.field("ctx", String.class).equal(key.key().ctx().toString()))
				.and(DSL.field("tid", String.class).eq(key.key().tenantID().getValue())));

		} else {

			return Collections.singleton(DSL.field("ts", Timestamp.class).equal(SQLFieldTransformer.toTimestamp(key.ts()))
				.and(DSL.field("ctx", String.class).equal(key.key().ctx().toString())));
		}
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> infinispanEntry) {
		
		// Fields are keyed by unqualified names that match the columns created above; ts is stored
		// as a Timestamp converted from the key's Instant.
		Map<Field<?>, Object> fields = new HashMap<>();
		fields.put(DSL.field("ts"), SQLFieldTransformer.toTimestamp(infinispanEntry.getKey().ts()));
		fields.put(DSL.field("ctx"), infinispanEntry.getKey().key().ctx().toString());
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().key().tenantID().getValue());
		}
		// The value's string form is the stored JWK set text; setJWKs chooses JSON, CLOB or plain
		// string binding from the dialect.
		setJWKs(fields, infinispanEntry.getValue().toString());
		
		// The listed key fields must match the table's primary key, which includes tid only when
		// tenancy is on.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(List.of(DSL.field("ts"), DSL.field("ctx"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord(List.of(DSL.field("ts"), DSL.field("ctx")), fields);
		}
	}


	@Override
	public InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		try {
			// Reads use the column names written by toSQLRecord. tid is read only in multi-tenant
			// mode; otherwise the rebuilt ContextKey gets a null tenant ID.
			Instant ts = SQLFieldTransformer.parseInstant(sqlRecord.get("ts", Timestamp.class));
			Context ctx = Context.parse(sqlRecord.get("ctx", String.class));
			TID tenantID = (isMultiTenant) ? new TID(sqlRecord.get("tid", String.class)) : null;
			
			TimeStampedContextKey key = new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID));
			EncryptedJWKSet value = EncryptedJWKSet.parse(sqlRecord.get("jwks", String.class));
			
			return new InfinispanEntry<>(key, value, null);
			
		} catch (Exception e) {
			// Any exception thrown while reading or parsing a column is rethrown wrapped in a
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
