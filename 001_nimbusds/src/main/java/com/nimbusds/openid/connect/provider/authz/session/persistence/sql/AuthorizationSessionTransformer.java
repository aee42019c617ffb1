/*
 * Shared SQL mapping for session types keyed by a string sid: one table per subtype, with columns
 * for the key, the session JSON, an issue time (iat) and a lifespan in seconds (asl). init must
 * run first, because table creation and the session column name both read the dialect it stores.
 * Writes put the key, the JSON and any known created time and lifespan into a record. Reads
 * rebuild Infinispan metadata from iat and asl. The expired-entry reaper matches rows by iat plus
 * asl and addresses them by sid.
 */
package com.nimbusds.openid.connect.provider.authz.session.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.openid.connect.provider.authz.session.AuthorizationSession;
import com.nimbusds.openid.connect.provider.common.persistence.sql.BaseSQLRecordTransformer;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Authorization session record transformer helper class. Used by Infinispan's
 * JDBC cache store implementations.
 */
public abstract class AuthorizationSessionTransformer<V extends AuthorizationSession> extends BaseSQLRecordTransformer implements SQLRecordTransformer<String, V> {


	@Override
	public void init(InitParameters initParams) {
		// Kept for later calls; getCreateTableStatement and resolveSessionFieldName both depend on
		// it.
		sqlDialect = initParams.sqlDialect();
	}


	@Override
	public String getCreateTableStatement() {

		// H2, MySQL and Postgres share the same four columns; MySQL adds a UTF-8 character set,
		// and Postgres uses TEXT and a named primary key.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
				"sid VARCHAR(100) NOT NULL," +
				"session VARCHAR(20000) NOT NULL," +
				"iat TIMESTAMP NULL," +
				"asl BIGINT DEFAULT -1, " +
				"PRIMARY KEY (sid))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
				"sid VARCHAR(100) NOT NULL," +
				"session VARCHAR(20000) NOT NULL," +
				"iat TIMESTAMP NULL," +
				"asl BIGINT DEFAULT -1, " +
				"PRIMARY KEY (sid)) CHARACTER SET utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" +
				"sid TEXT NOT NULL," +
				"session TEXT NOT NULL," +
				"iat TIMESTAMP NULL," +
				"asl BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_" + getTableName() + " PRIMARY KEY (sid))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// The existence check looks in sysobjects for a user table (xtype 'U') of this name
			// before creating it.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + getTableName() + "' and xtype='U') " +
				"CREATE TABLE " + getTableName() + " (" +
				"sid VARCHAR(100) NOT NULL," +
				"session NVARCHAR(MAX) NOT NULL," +
				"iat DATETIME NULL," +
				"asl BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_" + getTableName() + " PRIMARY KEY (sid))";

		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			// Here the session column is named session_data and typed NCLOB;
			// resolveSessionFieldName must return the same name for Oracle.
			return "CREATE TABLE " + getTableName() + " (" +
				"sid VARCHAR2(100) NOT NULL," +
				"session_data NCLOB NOT NULL," +
				"iat TIMESTAMP(0) NULL," +
				"asl NUMBER(12,0) DEFAULT -1," +
				"PRIMARY KEY (sid))";
		} else {
			// Any dialect not matched above makes table creation fail.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(String key) {
		// Selects the single row by its primary key.
		return Collections.singleton(DSL.field("sid", String.class).equal(key));
	}


	String resolveSessionFieldName() {
		// Compares the dialect family, so every Oracle dialect picks session_data to match the
		// Oracle table; all others use session.
		return "ORACLE".equals(sqlDialect.family().name()) ? "session_data" : "session";
	}


	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		// The reaper identifies rows by the single sid column; the values returned below must
		// match it in count and order.
		return List.of(DSL.field("sid"));
	}


	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final String key) {
		return List.of(key);
	}


	@Override
	public Condition getExpiredCondition(long now) {
		// A row is expired when iat plus asl seconds is at or before now, given in epoch
		// milliseconds: iat at T with asl 3600 expires once now reaches T + 3600 s. A NULL iat
		// makes the sum NULL, so such a row never matches.
		return DSL.timestampAdd(DSL.field("iat", Timestamp.class), DSL.field("asl", Long.class), DatePart.SECOND)
			.lessOrEqual(new Timestamp(now));
	}


	SQLRecord createSQLRecord(final InfinispanEntry<String, V> infinispanEntry) {

		Map<Field<?>, Object> fields = new HashMap<>();

		fields.put(DSL.field("sid"), infinispanEntry.getKey());

		// The session goes in as a JSON string, through the base helper for long
		// national-character strings, under the dialect's session column.
		setNationalLongStringField(fields, resolveSessionFieldName(),infinispanEntry.getValue().toJSONObject(true).toJSONString());

		InternalMetadata meta = infinispanEntry.getMetadata();

		if (meta != null) {
			// A value of -1 means not set; the column is then left out of the record, so iat stays
			// NULL and asl keeps its -1 default.
			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}

			if (meta.lifespan() > -1) {
				// Lifespan is in milliseconds in the metadata but in seconds in asl, truncated:
				// 90500 ms is stored as 90.
				fields.put(DSL.field("asl"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}

		return new ImmutableSQLRecord("sid", fields);
	}


	static InternalMetadata parseInfinispanEntryMetadata(final RetrievedSQLRecord sqlRecord) {

		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();

		Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));
		if (iat != null) {
			metadataBuilder = metadataBuilder.created(iat.toEpochMilli());
		}

		// Checked first because reading asl as a Long and unboxing it would fail on a NULL column.
		if (sqlRecord.get("asl") != null) {

			long lifetime = sqlRecord.get("asl", Long.class);

			// Only positive values become a lifespan, so asl 3600 gives one hour, while 0 or the
			// -1 default leaves the lifespan unset.
			if (lifetime > 0) {
				metadataBuilder = metadataBuilder.lifespan(lifetime, TimeUnit.SECONDS);
			}
		}

		return metadataBuilder.build();
	}
}
