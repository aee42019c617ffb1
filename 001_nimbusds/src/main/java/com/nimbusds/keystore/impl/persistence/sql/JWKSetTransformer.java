/*
 * Maps the current JWK set of each context onto one row of the jwks table and back. The context
 * key holds ctx, plus tid in multi-tenant mode, and the value pairs the encrypted set with its
 * timestamp. Unlike in the history table, ts here is an ordinary column outside the primary key,
 * so each context, or context and tenant, has at most one row. init in the base class must run
 * first, because the table layout, the key columns and the jwks binding all read the tenancy flag
 * and dialect it sets.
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
import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;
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
 * Transformer for {@link ContextKey} and {@link
 * com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet} entries to/from
 * SQL {@link com.nimbusds.infinispan.persistence.sql.SQLRecord} rows.
 */
public class JWKSetTransformer extends CommonTransformer<ContextKey, TimeStampedEncryptedJWKSet> {


	@Override
	public String getCreateTableStatement() {

		// Every dialect uses the column order ctx, optional tid, ts, jwks. The primary key is ctx
		// alone, or ctx plus tid when tenancy is on.
		if (SQLDialect.H2.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS jwks " +
				"(ctx VARCHAR(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR(50) NOT NULL, " : "") + "ts TIMESTAMP NOT NULL, jwks VARCHAR(500000) NOT NULL, " +
				"PRIMARY KEY (ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS jwks " +
				"(ctx VARCHAR(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR(50) NOT NULL, " : "") + "ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, jwks JSON NOT NULL, " +
				"PRIMARY KEY (ctx" + ((isMultiTenant) ? ", tid" : "") + ")) " +
				"CHARACTER SET utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

			return  "CREATE TABLE IF NOT EXISTS jwks " +
				"(ctx TEXT NOT NULL, " + ((isMultiTenant) ? "tid TEXT NOT NULL, " : "") + "ts TIMESTAMP NOT NULL, jwks JSON NOT NULL, " +
				"CONSTRAINT pk_jwks PRIMARY KEY (ctx" + ((isMultiTenant) ? ", tid" : "") + "))";
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// As with the history table, SQL Server lacks IF NOT EXISTS on CREATE TABLE, so a
			// sysobjects lookup for a user table named jwks guards the create.
			return  "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='jwks' and xtype='U') CREATE TABLE jwks " +
				"(ctx VARCHAR(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR(50) NOT NULL, " : "") + "ts DATETIME NOT NULL, jwks VARCHAR(MAX) NOT NULL, " +
				"CONSTRAINT pk_jwks PRIMARY KEY (ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			return  "CREATE TABLE jwks " +
				"(ctx VARCHAR2(10) NOT NULL, " + ((isMultiTenant) ? "tid VARCHAR2(50) NOT NULL, " : "") + "ts TIMESTAMP(0) NOT NULL, jwks CLOB NOT NULL, " +
				"PRIMARY KEY (ctx" + ((isMultiTenant) ? ", tid" : "") + "))";

		} else {
			// Dialects are matched exactly, so any dialect not listed, even within a listed
			// family, ends in a PersistenceException.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public String getTableName() {

		return "jwks";
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final ContextKey key) {
		
		// Selection uses the primary key columns only, and ts plays no part. Example: a key with
		// tenant "t1" becomes ctx = <context string> AND tid = 't1'.
		if (isMultiTenant) {

			return Collections.singleton(DSL.field("ctx", String.class).equal(key.ctx().toString())
				.and(DSL.field("tid", String.class).eq(key.tenantID().getValue())));

		} else {

			return Collections.singleton(DSL.field("ctx", String.class).equal(key.ctx().toString()));
		}
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> infinispanEntry) {
		
		Map<Field<?>, Object> fields = new HashMap<>();
		fields.put(DSL.field("ctx"), infinispanEntry.getKey().ctx().toString());
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().tenantID().getValue());
		}
		// ts comes from the value, not the key, converted from an Instant with the helper whose
		// inverse toInfinispanEntry applies.
		fields.put(DSL.field("ts"), SQLFieldTransformer.toTimestamp(infinispanEntry.getValue().ts()));
		// Only the inner encrypted set is serialised into jwks; its timestamp is kept in the
		// separate ts column.
		setJWKs(fields, infinispanEntry.getValue().encryptedJWKSet().toString());
		
		// The key fields mirror the primary key; the single-column form names ctx directly.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(List.of(DSL.field("ctx"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord("ctx", fields);
		}
	}


	@Override
	public InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		try {
			Context ctx = Context.parse(sqlRecord.get("ctx", String.class));
			// Without tenancy no tid column is read and the key carries a null tenant ID, just as
			// resolveSelectionConditions ignores tid in that mode.
			TID tenantID = (isMultiTenant) ? new TID(sqlRecord.get("tid", String.class)) : null;
			ContextKey key = new ContextKey(ctx, tenantID);
			Instant ts = SQLFieldTransformer.parseInstant(sqlRecord.get("ts", Timestamp.class));
			EncryptedJWKSet value = EncryptedJWKSet.parse(sqlRecord.get("jwks", String.class));
			
			// Rejoins the ts and jwks columns, which toSQLRecord wrote separately, into one value.
			TimeStampedEncryptedJWKSet timeStampedEncryptedJWKSet = new TimeStampedEncryptedJWKSet(ts, value);
			
			return new InfinispanEntry<>(key, timeStampedEncryptedJWKSet, null);
			
		} catch (Exception e) {
			// Any exception thrown while reading or parsing a column is rethrown wrapped in a
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
