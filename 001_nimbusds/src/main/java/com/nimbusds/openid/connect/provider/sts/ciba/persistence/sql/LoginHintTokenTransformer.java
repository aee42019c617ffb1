/*
 * Maps login hint token authorisation cache entries to rows of the login_hint_tokens SQL table and
 * back, using jOOQ fields and conditions. init sets the tenancy mode and the inherited SQL
 * dialect, which the table creation, key and expiry-reaper methods then rely on. Each row holds
 * the token key, an optional tenant ID, the subject session key, the authorisation data as JSON,
 * the creation time and a lifespan in seconds. getExpiredCondition adds the lifespan to the
 * creation time and compares the result with the current time, so expired rows can be selected.
 */
package com.nimbusds.openid.connect.provider.sts.ciba.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.common.persistence.sql.BaseSQLRecordTransformer;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenAuthorization;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Transformer for SQL records representing a login hint token authorisation.
 */
@ThreadSafe
public class LoginHintTokenTransformer extends BaseSQLRecordTransformer
	implements SQLRecordTransformer<LoginHintTokenKey, LoginHintTokenAuthorization> {
	
	
	/**
	 * Name of the SQL table of login hint token authorisations.
	 */
	public static final String TABLE_NAME = "login_hint_tokens";
	
	
	/**
	 * Token key field name.
	 */
	public static final String KEY_FIELD_NAME = "id";
	
	
	/**
	 * Timestamp field name.
	 */
	public static final String IAT_FIELD_NAME = "iat";
	
	
	/**
	 * Time-to-live field name.
	 */
	public static final String TTL_FIELD_NAME = "ttl";
	

	/**
	 * Subject session key field name.
	 */
	public static final String SID_KEY_FIELD_NAME = "sik";
	
	
	/**
	 * Data field name.
	 */
	public static final String DATA_FIELD_NAME = "dat";
	
	
	/**
	 * {@code true} if multi-tenancy is enabled, {@code false} for
	 * single-tenant mode.
	 */
	protected boolean isMultiTenant = false;
	
	
	@Override
	public void init(final InitParameters initParams) {
		// Both values must be set before getCreateTableStatement runs; with no dialect set, the
		// name comparisons further down cannot work.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();
	}
	
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// Each supported dialect gets its own DDL. The tid column and the composite primary key
		// appear only in multi-tenant mode, so a single-tenant H2 table ends with PRIMARY KEY
		// (id).
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id VARCHAR(50) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "iat TIMESTAMP NULL, ttl BIGINT DEFAULT -1, sik VARCHAR(50), dat VARCHAR(4000), PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") +  "))";
		}
		
		if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id VARCHAR(50) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "iat TIMESTAMP NULL, ttl BIGINT DEFAULT -1, sik VARCHAR(50), dat JSON, PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") +  ")) CHARACTER SET = utf8";
		}
		
		if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (id TEXT NOT NULL, "
				+ (isMultiTenant ? "tid TEXT NOT NULL, " : "")
				+ "iat TIMESTAMP NULL, ttl BIGINT DEFAULT -1, sik TEXT, dat JSON, CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") +  "))";
		}
		
		// SQL Server and Oracle are matched by the dialect's enum name rather than by comparing
		// constants.
		if ("SQLSERVER2016".equals(sqlDialect.name())) {
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME + " (id VARCHAR(50) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "")
				+ "iat DATETIME NULL, ttl BIGINT DEFAULT -1, sik VARCHAR(50), dat NVARCHAR(2000), CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") +  "))";
		}
		
		if ("ORACLE18C".equals(sqlDialect.name())) {
			return "CREATE TABLE " + TABLE_NAME + " (id VARCHAR2(50) NOT NULL, "
				+ (isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "")
				+ "iat TIMESTAMP(0) NULL, ttl NUMBER(10,0) DEFAULT -1, sik VARCHAR2(50), dat NCLOB, PRIMARY KEY (id" + (isMultiTenant ? ", tid" : "") +  "))";
		}
		
		// Any dialect not matched above ends here, so table creation cannot proceed.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final LoginHintTokenKey loginHintTokenKey) {
		// The tid condition depends on whether the key carries a tenant ID, not on the
		// multi-tenant flag.
		Set<Condition> conditions = new HashSet<>();
		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(loginHintTokenKey.getTokenKey().toString()));
		if (loginHintTokenKey.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(loginHintTokenKey.getTenantID().getValue()));
		}
		return conditions;
	}
	
	
	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		if (isMultiTenant) {
			// The column order must match the value order returned by
			// getKeyValuesForExpiredEntryReaper, because the two lists are paired up.
			return List.of(DSL.field(KEY_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(KEY_FIELD_NAME));
		}
	}
	
	
	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final LoginHintTokenKey compoundKey) {
		if (isMultiTenant) {
			// Token key first, then tenant ID, mirroring the column list above.
			return List.of(compoundKey.getTokenKey().toString(), compoundKey.getTenantID().getValue());
			
		} else {
			return List.of(compoundKey.getTokenKey().toString());
		}
	}
	
	
	@Override
	public Condition getExpiredCondition(final long now) {
		// Example: with iat 12:00:00 and ttl 600, the row counts as expired once now reaches
		// 12:10:00.
		return DSL.timestampAdd(DSL.field(IAT_FIELD_NAME, Timestamp.class), DSL.field(TTL_FIELD_NAME, Long.class), DatePart.SECOND)
			.lessOrEqual(new Timestamp(now));
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<LoginHintTokenKey, LoginHintTokenAuthorization> infinispanEntry) {
		
		LoginHintTokenKey compoundKey = infinispanEntry.getKey();
		
		// The key columns and the field values follow the same rule: tid is included only when the
		// key has a tenant ID.
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field(KEY_FIELD_NAME));
		if (compoundKey.getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>, Object> fields = new HashMap<>();
		fields.put(DSL.field(KEY_FIELD_NAME), compoundKey.getTokenKey().toString());
		if (compoundKey.getTenantID() != null) {
			fields.put(DSL.field("tid"), compoundKey.getTenantID().getValue());
		}
		
		LoginHintTokenAuthorization authZ = infinispanEntry.getValue();
		
		// The subject session key is stored in its string form and read back into a Base64URL in
		// toInfinispanEntry.
		fields.put(DSL.field(SID_KEY_FIELD_NAME), authZ.getSubjectSessionKey().toString());
		// The inherited helper writes the authorisation data into the dat column.
		setNationalLongJSONField(fields, DATA_FIELD_NAME, authZ.getData());
		
		InternalMetadata meta = infinispanEntry.getMetadata();
		
		fields.put(DSL.field(IAT_FIELD_NAME), new Timestamp(meta.created()));
		// The lifespan is truncated to whole seconds, so 90 500 ms is stored as 90.
		fields.put(DSL.field(TTL_FIELD_NAME), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	@Override
	public InfinispanEntry<LoginHintTokenKey, LoginHintTokenAuthorization> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		Base64URL tokenKey = new Base64URL(sqlRecord.get(KEY_FIELD_NAME, String.class));
		
		// The tenant ID is read only in multi-tenant mode, because the tid column exists only in
		// that mode.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		LoginHintTokenKey compoundKey = new LoginHintTokenKey(tokenKey, tenantID);
		
		Base64URL sidKey = new Base64URL(sqlRecord.get(SID_KEY_FIELD_NAME, String.class));
		
		JSONObject data = null;
		// A null dat column gives an authorisation with null data instead of a parse attempt.
		if (sqlRecord.get(DATA_FIELD_NAME) != null) {
			data = SQLFieldTransformer.parseJSONObject(sqlRecord.get(DATA_FIELD_NAME, String.class));
		}
		
		LoginHintTokenAuthorization authZ = new LoginHintTokenAuthorization(sidKey, data);
		
		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();
		
		// The creation time is restored as epoch milliseconds. Together with the whole-second
		// lifespan below, this means sub-second parts of the lifespan are lost on a round trip.
		metadataBuilder = metadataBuilder.created(sqlRecord.get(IAT_FIELD_NAME, Timestamp.class).toInstant().toEpochMilli());
		
		long lifetimeSeconds = sqlRecord.get(TTL_FIELD_NAME, Long.class);
		metadataBuilder = metadataBuilder.lifespan(lifetimeSeconds, TimeUnit.SECONDS);
		
		return new InfinispanEntry<>(compoundKey, authZ, metadataBuilder.build());
	}
}
