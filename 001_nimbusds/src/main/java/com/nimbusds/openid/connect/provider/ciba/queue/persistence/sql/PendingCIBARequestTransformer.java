/*
 * Converts pending CIBA requests to and from rows of a relational table through jOOQ, keyed by the
 * recipient's subject and number n, plus the tenant ID in multi-tenant mode. init must run first:
 * the multi-tenant flag and SQL dialect it sets decide the table DDL, the key columns, the
 * selection conditions and the record layout. toSQLRecord splits a request into columns,
 * shortening the hint type with CIBAHintTypeCodec and writing the JSON-valued members through the
 * inherited helper. toInfinispanEntry reads them back and rebuilds the cache metadata from the iat
 * and ttl columns. Expiry is worked out in SQL as iat plus ttl seconds compared against the
 * current time.
 */
package com.nimbusds.openid.connect.provider.ciba.queue.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ciba.CIBAHintType;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestRecipient;
import com.nimbusds.openid.connect.provider.ciba.queue.PendingCIBARequest;
import com.nimbusds.openid.connect.provider.ciba.queue.SelectedCIBARequestParams;
import com.nimbusds.openid.connect.provider.common.persistence.sql.BaseSQLRecordTransformer;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
 * Pending CIBA request transformer to / from its SQL representation.
 */
@ThreadSafe
public class PendingCIBARequestTransformer extends BaseSQLRecordTransformer implements SQLRecordTransformer<CIBARequestRecipient, PendingCIBARequest> {


	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "ciba_request_queue";


	/**
	 * The subject field name.
	 */
	public static final String SUB_FIELD_NAME = "sub";


	/**
	 * The N field name.
	 */
	public static final String N_FIELD_NAME = "n";


	/**
	 * The hint type field name.
	 */
	public static final String HINT_TYPE_FIELD_NAME = "hint_type";


	/**
	 * The hint data field name.
	 */
	public static final String HINT_DATA_FIELD_NAME = "hint_data";


	/**
	 * The SID key field name.
	 */
	public static final String SID_KEY_FIELD_NAME = "sik";


	/**
	 * The CIBA request params field name.
	 */
	public static final String PARAMS_FIELD_NAME = "params";


	/**
	 * The client digest field name.
	 */
	public static final String CLIENT_DIGEST_FIELD_NAME = "client";


	/**
	 * The auth request ID key name.
	 */
	public static final String AUTH_REQ_ID_KEY_FIELD_NAME = "ark";


	/**
	 * The IAT field name.
	 */
	public static final String IAT_FIELD_NAME = "iat";


	/**
	 * The TTL field name.
	 */
	public static final String TTL_FIELD_NAME = "ttl";


	/**
	 * Flag to indicate if the OP is loaded in a multi-tenant context.
	 */
	protected boolean isMultiTenant = false;


	@Override
	public void init(final InitParameters params) {

		isMultiTenant = TenantManager.isLoadedMultiTenant();
		// The dialect stored here selects the DDL branch in getCreateTableStatement; any dialect
		// outside the five handled there is rejected.
		sqlDialect = params.sqlDialect();
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public String getCreateTableStatement() {

		// Every branch creates the same columns and primary key; a tid column and primary key part
		// appear only in multi-tenant mode, and the branches differ in column types and in how an
		// existing table is handled.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				SUB_FIELD_NAME + " VARCHAR(250) NOT NULL, " +
				N_FIELD_NAME + " INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, ": "") +
				HINT_TYPE_FIELD_NAME + " VARCHAR(3) NOT NULL, " +
				HINT_DATA_FIELD_NAME + " VARCHAR(4000), " +
				SID_KEY_FIELD_NAME + " VARCHAR(50), " +
				PARAMS_FIELD_NAME + " VARCHAR(10000) NOT NULL, " +
				CLIENT_DIGEST_FIELD_NAME + " VARCHAR(4000) NOT NULL, " +
				AUTH_REQ_ID_KEY_FIELD_NAME + " VARCHAR(50) NOT NULL, " +
				IAT_FIELD_NAME + " TIMESTAMP NULL, " +
				TTL_FIELD_NAME + " BIGINT DEFAULT -1, " +
				"PRIMARY KEY (" +
					SUB_FIELD_NAME + ", " +
					N_FIELD_NAME +
					(isMultiTenant ? ", tid" : "") +
				"))";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// MySQL stores hint data, params and client digest in native JSON columns and sets the
			// table character set to utf8.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				SUB_FIELD_NAME + " VARCHAR(250) NOT NULL, " +
				N_FIELD_NAME + " INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, ": "") +
				HINT_TYPE_FIELD_NAME + " VARCHAR(3) NOT NULL, " +
				HINT_DATA_FIELD_NAME + " JSON, " +
				SID_KEY_FIELD_NAME + " VARCHAR(50), " +
				PARAMS_FIELD_NAME + " JSON NOT NULL, " +
				CLIENT_DIGEST_FIELD_NAME + " JSON NOT NULL, " +
				AUTH_REQ_ID_KEY_FIELD_NAME + " VARCHAR(50) NOT NULL, " +
				IAT_FIELD_NAME + " TIMESTAMP NULL, " +
				TTL_FIELD_NAME + " BIGINT DEFAULT -1, " +
				"PRIMARY KEY (" +
					SUB_FIELD_NAME + ", " +
					N_FIELD_NAME +
					(isMultiTenant ? ", tid" : "") +
				")) CHARACTER SET = utf8";
		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			// PostgreSQL uses unbounded TEXT for the string columns and names the primary key
			// constraint pk_ciba_request_queue.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				SUB_FIELD_NAME + " TEXT NOT NULL, " +
				N_FIELD_NAME + " INT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, ": "") +
				HINT_TYPE_FIELD_NAME + " TEXT NOT NULL, " +
				HINT_DATA_FIELD_NAME + " JSON, " +
				SID_KEY_FIELD_NAME + " TEXT, " +
				PARAMS_FIELD_NAME + " JSON NOT NULL, " +
				CLIENT_DIGEST_FIELD_NAME + " JSON NOT NULL, " +
				AUTH_REQ_ID_KEY_FIELD_NAME + " TEXT NOT NULL, " +
				IAT_FIELD_NAME + " TIMESTAMP NULL, " +
				TTL_FIELD_NAME + " BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" +
					SUB_FIELD_NAME + ", " +
					N_FIELD_NAME +
					(isMultiTenant ? ", tid" : "") +
				"))";
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// This branch guards creation by looking up a user table ('U') of that name in
			// sysobjects, and keeps the JSON-valued columns in NVARCHAR(4000).
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME + " (" +
				SUB_FIELD_NAME + " VARCHAR(250) NOT NULL, " +
				N_FIELD_NAME + " INT NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, ": "") +
				HINT_TYPE_FIELD_NAME + " VARCHAR(3) NOT NULL, " +
				HINT_DATA_FIELD_NAME + " NVARCHAR(4000), " +
				SID_KEY_FIELD_NAME + " VARCHAR(50), " +
				PARAMS_FIELD_NAME + " NVARCHAR(4000), " +
				CLIENT_DIGEST_FIELD_NAME + " NVARCHAR(4000), " +
				AUTH_REQ_ID_KEY_FIELD_NAME + " VARCHAR(50) NOT NULL, " +
				IAT_FIELD_NAME + " DATETIME NULL, " +
				TTL_FIELD_NAME + " BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" +
					SUB_FIELD_NAME + ", " +
					N_FIELD_NAME +
					(isMultiTenant ? ", tid" : "") +
				"))";
		} else if ("ORACLE18C".equals(sqlDialect.name())) {
			// This statement has no existence check. n is NUMBER(2,0), so it holds at most two
			// digits, and ttl is NUMBER(10,0).
			return "CREATE TABLE " + TABLE_NAME + " (" +
				SUB_FIELD_NAME + " VARCHAR2(250) NOT NULL, " +
				N_FIELD_NAME + " NUMBER(2,0) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, ": "") +
				HINT_TYPE_FIELD_NAME + " VARCHAR(3) NOT NULL, " +
				HINT_DATA_FIELD_NAME + " NCLOB, " +
				SID_KEY_FIELD_NAME + " VARCHAR2(50), " +
				PARAMS_FIELD_NAME + " NCLOB NOT NULL, " +
				CLIENT_DIGEST_FIELD_NAME + " NCLOB NOT NULL, " +
				AUTH_REQ_ID_KEY_FIELD_NAME + " VARCHAR2(50) NOT NULL, " +
				IAT_FIELD_NAME + " TIMESTAMP(0) NULL, " +
				TTL_FIELD_NAME + " NUMBER(10,0) DEFAULT -1, " +
				"PRIMARY KEY (" +
					SUB_FIELD_NAME + ", " +
					N_FIELD_NAME +
					(isMultiTenant ? ", tid" : "") +
				"))";
		} else {
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final CIBARequestRecipient key) {

		// Capacity 3 covers the most conditions added: subject, n and tenant ID.
		List<Condition> conditions = new ArrayList<>(3);

		// The conditions match the full primary key, so a lookup selects at most one row.
		conditions.add(DSL.field(SUB_FIELD_NAME, String.class).equal(key.getSubject().getValue()));
		conditions.add(DSL.field(N_FIELD_NAME, Integer.class).equal(key.getN()));

		if (isMultiTenant) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}

		return conditions;
	}


	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {

		if (isMultiTenant) {
			// These columns must stay in the same order as the values from
			// getKeyValuesForExpiredEntryReaper, since the two lists are paired by position.
			return List.of(DSL.field(SUB_FIELD_NAME), DSL.field(N_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(SUB_FIELD_NAME), DSL.field(N_FIELD_NAME));
		}
	}


	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final CIBARequestRecipient key) {

		if (isMultiTenant) {
			// Values follow the column order of getKeyColumnsForExpiredEntryReaper: subject, n,
			// then tenant ID.
			return List.of(key.getSubject().getValue(), key.getN(), key.getTenantID().getValue());
		} else {
			return List.of(key.getSubject().getValue(), key.getN());
		}
	}


	@Override
	public Condition getExpiredCondition(final long now) {
		// A row is expired once iat plus ttl seconds is at or before now, read as epoch
		// milliseconds; e.g. iat 12:00:00 with ttl 300 is expired from 12:05:00 on.
		return DSL.timestampAdd(DSL.field(IAT_FIELD_NAME, Timestamp.class), DSL.field(TTL_FIELD_NAME, Long.class), DatePart.SECOND)
			.lessOrEqual(new Timestamp(now));
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<CIBARequestRecipient, PendingCIBARequest> entry) {

		final CIBARequestRecipient recipient = entry.getKey();

		// Key columns are listed apart from the value map and match the table's primary key, with
		// tid only in multi-tenant mode.
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field(SUB_FIELD_NAME));
		keyCols.add(DSL.field(N_FIELD_NAME));
		if (isMultiTenant) {
			keyCols.add(DSL.field("tid"));
		}
		Map<Field<?>, Object> fields = new HashMap<>();

		fields.put(DSL.field(SUB_FIELD_NAME), recipient.getSubject().getValue());
		fields.put(DSL.field(N_FIELD_NAME), recipient.getN());
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), recipient.getTenantID().getValue());
		}

		final PendingCIBARequest request = entry.getValue();

		// The short code, at most three characters, fits the VARCHAR(3) hint_type column;
		// toInfinispanEntry maps it back with expand.
		fields.put(DSL.field(HINT_TYPE_FIELD_NAME), CIBAHintTypeCodec.shorten(request.hintType()));
		setNationalLongJSONField(fields, HINT_DATA_FIELD_NAME, request.loginHintTokenData());
		// The SID key is optional; a null value leaves the nullable sik column empty.
		fields.put(DSL.field(SID_KEY_FIELD_NAME), request.niaSubjectSIDKey() != null ? request.niaSubjectSIDKey().toString() : null);
		setNationalLongJSONField(fields, PARAMS_FIELD_NAME, request.requestParams().toJSONObject());
		setNationalLongJSONField(fields, CLIENT_DIGEST_FIELD_NAME, request.clientDigest());
		fields.put(DSL.field(AUTH_REQ_ID_KEY_FIELD_NAME), request.key().toString());
		// iat takes the creation instant at millisecond precision, while ttl holds the lifetime in
		// seconds, matching the SECOND unit in getExpiredCondition.
		fields.put(DSL.field(IAT_FIELD_NAME), new Timestamp(request.created().toEpochMilli()));
		fields.put(DSL.field(TTL_FIELD_NAME), request.expiresIn());

		return new ImmutableSQLRecord(keyCols, fields);
	}


	@Override
	public InfinispanEntry<CIBARequestRecipient, PendingCIBARequest> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		final Subject subject = new Subject(sqlRecord.get(SUB_FIELD_NAME, String.class));
		// Unboxing to int relies on n being NOT NULL in every DDL variant.
		final int n = sqlRecord.get(N_FIELD_NAME, Integer.class);
		// The tenant ID is read only in multi-tenant mode, where the tid column exists; otherwise
		// the recipient carries a null tenant ID.
		final TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		final CIBARequestRecipient recipient = new CIBARequestRecipient(subject, n, tenantID);

		final CIBAHintType hintType = CIBAHintTypeCodec.expand(sqlRecord.get(HINT_TYPE_FIELD_NAME, String.class));
		final JSONObject loginHintTokenData = SQLFieldTransformer.parseJSONObject(sqlRecord.get(HINT_DATA_FIELD_NAME, String.class));

		Base64URL sidKey = null;
		// sik is nullable, so a Base64URL is built only when a value is present and the request
		// otherwise gets a null SID key.
		if (sqlRecord.get(SID_KEY_FIELD_NAME) != null) {
			sidKey = new Base64URL(sqlRecord.get(SID_KEY_FIELD_NAME, String.class));
		}
		final SelectedCIBARequestParams params;
		try {
			params = SelectedCIBARequestParams.parse(SQLFieldTransformer.parseJSONObject(sqlRecord.get(PARAMS_FIELD_NAME, String.class)));
		} catch (ParseException e) {
			// Params that fail to parse surface to the cache store as a PersistenceException.
			throw new PersistenceException(e);
		}

		final JSONObject clientDigest = SQLFieldTransformer.parseJSONObject(sqlRecord.get(CLIENT_DIGEST_FIELD_NAME, String.class));
		final Base64URL key = new Base64URL(sqlRecord.get(AUTH_REQ_ID_KEY_FIELD_NAME, String.class));

		InternalMetadataBuilder internalMetadataBuilder = new InternalMetadataBuilder();

		// The row's iat becomes the entry's creation time in epoch milliseconds.
		internalMetadataBuilder = internalMetadataBuilder.created(sqlRecord.get(IAT_FIELD_NAME, Timestamp.class).toInstant().toEpochMilli());

		final long lifetimeSeconds = sqlRecord.get(TTL_FIELD_NAME, Long.class);
		// ttl seconds become the cache lifespan, so the cache and getExpiredCondition agree on
		// when the entry ends.
		internalMetadataBuilder = internalMetadataBuilder.lifespan(lifetimeSeconds, TimeUnit.SECONDS);

		final InternalMetadata metadata = internalMetadataBuilder.build();

		// The request's creation time is taken back from the metadata, so both hold the same
		// instant; the lifetime is cast to int, e.g. ttl 600 gives expiresIn 600.
		final PendingCIBARequest request = new PendingCIBARequest(key, hintType, loginHintTokenData, sidKey, params, clientDigest, Instant.ofEpochMilli(metadata.created()), (int)lifetimeSeconds);
		return new InfinispanEntry<>(recipient, request, metadata);
	}
}
