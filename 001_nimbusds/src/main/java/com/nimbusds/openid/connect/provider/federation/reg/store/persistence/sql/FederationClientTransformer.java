/*
 * Converts federation client cache entries to rows of one SQL table and back, for an Infinispan
 * SQL store, where each entry is keyed by entity ID, an integer index and an optional tenant ID.
 * init must run first, because the SQL dialect and the multi-tenant flag it records decide the
 * table layout, the primary key and which columns are written and read. getCreateTableStatement
 * builds the dialect-specific DDL, and resolveSelectionConditions turns a key into WHERE
 * conditions on the same key columns. toSQLRecord and toInfinispanEntry are inverse mappings in
 * which the misc JSON object travels as a string, bound with a dialect-specific type.
 */
package com.nimbusds.openid.connect.provider.federation.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClient;
import com.nimbusds.openid.connect.provider.federation.reg.store.EntityIDKey;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;
import com.nimbusds.openid.connect.sdk.federation.registration.ClientRegistrationType;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Federation client SQL transformer.
 */
@ThreadSafe
public class FederationClientTransformer implements SQLRecordTransformer<EntityIDKey, FederationClient> {


	/**
	 * The name of the DB table.
	 */
	public static final String TABLE_NAME = "federation_clients";


	/**
	 * {@code true} if the tenant manager is configured to manage more than
	 * one tenant (multi-tenant mode).
	 */
	private boolean isMultiTenant = false;


	/**
	 * The SQL dialect.
	 */
	private SQLDialect sqlDialect;


	/**
	 * Until this runs sqlDialect is null, and both getCreateTableStatement and toSQLRecord call
	 * methods on it, so the store must call init before either.
	 */
	@Override
	public void init(final InitParameters initParams) {

		isMultiTenant = TenantManager.isLoadedMultiTenant();

		sqlDialect = initParams.sqlDialect();
	}


	@Override
	public String getCreateTableStatement() {

		// H2, MySQL and Postgres are matched by enum equality, while SQL Server 2016 and Oracle
		// 18c are matched by dialect name. Every variant has the same columns; the tid column and
		// the third primary key part appear only in multi-tenant mode, so for example multi-tenant
		// gives PRIMARY KEY (entity_id, n, tid) and single-tenant gives PRIMARY KEY (entity_id,
		// n).
		if (SQLDialect.H2.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" +
				"entity_id VARCHAR(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"anchor_id VARCHAR(500) NOT NULL, " +
				"reg VARCHAR(20) NOT NULL, " +
				"cid VARCHAR(100), " +
				"iat TIMESTAMP NOT NULL, " +
				"exp TIMESTAMP NOT NULL, " +
				"misc VARCHAR(4000), " +
				"PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + ")" +
				")";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {

			// Unlike the other dialects, iat and exp get CURRENT_TIMESTAMP defaults instead of NOT
			// NULL, misc uses the native JSON type, and the table uses the utf8 character set.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" +
				"entity_id VARCHAR(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"anchor_id VARCHAR(500) NOT NULL, " +
				"reg VARCHAR(20) NOT NULL, " +
				"cid VARCHAR(100), " +
				"iat TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"exp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"misc JSON, " +
				"PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + ")" +
				") CHARACTER SET = utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {

			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" +
				"entity_id TEXT NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"anchor_id TEXT NOT NULL, " +
				"reg TEXT NOT NULL, " +
				"cid TEXT, " +
				"iat TIMESTAMP NOT NULL, " +
				"exp TIMESTAMP NOT NULL, " +
				"misc JSON, " +
				"CONSTRAINT pk_federation_clients PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + ")" +
				")";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {

			// This statement probes sysobjects for a user table (xtype 'U') of this name and
			// creates it only if none is found.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
			"CREATE TABLE " + TABLE_NAME + " (" +
				"entity_id VARCHAR(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"anchor_id VARCHAR(500) NOT NULL, " +
				"reg VARCHAR(20) NOT NULL, " +
				"cid VARCHAR(100), " +
				"iat DATETIME NOT NULL, " +
				"exp DATETIME NOT NULL, " +
				"misc NVARCHAR(4000), " +
				"CONSTRAINT pk_federation_clients PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + ")" +
			")";

		} else if ("ORACLE18C".equals(sqlDialect.name())) {

			return "CREATE TABLE " + TABLE_NAME +
				" (" +
				"entity_id VARCHAR2(500) NOT NULL, " +
				"n INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"anchor_id VARCHAR2(500) NOT NULL, " +
				"reg VARCHAR2(20) NOT NULL, " +
				"cid VARCHAR2(100), " +
				"iat TIMESTAMP(0) NOT NULL, " +
				"exp TIMESTAMP(0) NOT NULL, " +
				"misc NCLOB, " +
				"PRIMARY KEY (entity_id, n" + (isMultiTenant ? ", tid" : "") + ")" +
				")";

		} else {

			// Any dialect not matched above is rejected, so the store cannot create a table for
			// it.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final EntityIDKey key) {

		// entity_id and n are always matched. tid is matched only when the key carries a tenant
		// ID, so a key without one selects on two columns only.
		List<Condition> conditions = new ArrayList<>(2);

		conditions.add(DSL.field("entity_id", String.class).equal(key.getEntityID().getValue()));

		conditions.add(DSL.field("n", Integer.class).equal(key.getIndex()));

		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}

		return Collections.unmodifiableList(conditions);
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<EntityIDKey, FederationClient> infinispanEntry) {

		// The key columns mirror the selection conditions: entity_id and n, plus tid when the key
		// has a tenant ID.
		List<Field<?>> keyCols = new ArrayList<>(2);
		keyCols.add(DSL.field("entity_id"));
		keyCols.add(DSL.field("n"));

		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}

		Map<Field<?>, Object> fields = new HashMap<>();

		// PK
		fields.put(DSL.field("entity_id"), infinispanEntry.getKey().getEntityID().getValue());
		// Column n holds the key's integer index.
		fields.put(DSL.field("n"), infinispanEntry.getKey().getIndex());

		// Non-PK
		fields.put(DSL.field("anchor_id"), infinispanEntry.getValue().getTrustAnchorID().getValue());
		fields.put(DSL.field("reg"), infinispanEntry.getValue().getRegistrationType().getValue());

		// In multi-tenant mode the tenant ID is read from the key and written to the tid column.
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}
		
		// With no client ID the cid column is left out of the record, so it is not given a value
		// here.
		if (infinispanEntry.getValue().getClientID() != null) {
			fields.put(DSL.field("cid"), infinispanEntry.getValue().getClientID().getValue());
		}
		// Issue and expiration instants are stored as SQL timestamps, and toInfinispanEntry reads
		// them back with parseInstant.
		fields.put(DSL.field("iat"), SQLFieldTransformer.toTimestamp(infinispanEntry.getValue().getIssueTime()));
		fields.put(DSL.field("exp"), SQLFieldTransformer.toTimestamp(infinispanEntry.getValue().getExpirationTime()));

		// misc is serialised to a JSON string in every case, and only the binding differs: the SQL
		// Server family uses an NVARCHAR data type, the Postgres family wraps the string in jOOQ
		// JSON (jsonOrNull gives null for a null string), and other dialects bind it as a plain
		// string.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("misc", CustomSQLDataTypes.SQLSERVER_NVARCHAR), SQLFieldTransformer.toSQLString(infinispanEntry.getValue().getMisc()));
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			// also for SQLDialect.POSTGRES.family()
			fields.put(DSL.field("misc"), JSON.jsonOrNull(SQLFieldTransformer.toSQLString(infinispanEntry.getValue().getMisc())));
		} else {
			fields.put(DSL.field("misc"), SQLFieldTransformer.toSQLString(infinispanEntry.getValue().getMisc()));
		}

		return new ImmutableSQLRecord(keyCols, fields);
	}


	@Override
	public InfinispanEntry<EntityIDKey, FederationClient> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		// PK

		EntityID entityID = new EntityID(sqlRecord.get("entity_id", String.class));
		
		// This unboxes to int; every DDL variant declares n NOT NULL.
		int index = sqlRecord.get("n", Integer.class);

		// tid is read only in multi-tenant mode. Otherwise the key gets a null tenant, which
		// matches resolveSelectionConditions leaving out the tid condition.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

		EntityIDKey key = new EntityIDKey(entityID, index, tenantID);

		// Non-key
		
		EntityID anchorID = new EntityID(sqlRecord.get("anchor_id", String.class));

		// The registration type is rebuilt from the string stored by toSQLRecord.
		ClientRegistrationType regType = new ClientRegistrationType(sqlRecord.get("reg", String.class));
		
		ClientID clientID = null;
		// A null cid column yields a null client ID, the inverse of toSQLRecord omitting the
		// column.
		if (sqlRecord.get("cid") != null) {
			clientID = new ClientID(sqlRecord.get("cid", String.class));
		}

		Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));

		Instant exp = SQLFieldTransformer.parseInstant(sqlRecord.get("exp", Timestamp.class));

		JSONObject misc = null;
		// A null misc column gives a null JSON object. A non-null value that fails to parse as a
		// JSON object aborts the load with a PersistenceException that wraps the ParseException.
		if (sqlRecord.get("misc") != null) {
			try {
				misc = JSONObjectUtils.parse(sqlRecord.get("misc", String.class));
			} catch (ParseException e) {
				throw new PersistenceException(e);
			}
		}

		FederationClient client = new FederationClient(
			entityID,
			anchorID, regType,
			clientID,
			iat, exp,
			misc);

		return new InfinispanEntry<>(key, client, null);
	}
}
