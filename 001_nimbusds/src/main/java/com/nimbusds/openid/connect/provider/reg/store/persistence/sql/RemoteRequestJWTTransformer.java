/*
 * Maps request JWT claims, cached under their request URI, to and from rows of the request_jwts
 * SQL table, including creation time and lifespan. init reads the multi-tenant flag and SQL
 * dialect, and both the DDL and the record mapping depend on them, so it has to run first.
 * toSQLRecord writes the claims as one JSON string and folds the tenant issuer in as an extra
 * t_iss claim. toInfinispanEntry strips that claim back out and restores cache metadata from the
 * iat and rol columns.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.common.persistence.sql.BaseSQLRecordTransformer;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTURI;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.net.URI;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Persists and retrieve {@link RequestJWTURI request JWTs} in the remote SQL
 * table {@code request_jwts}.
 */
@Immutable
public class RemoteRequestJWTTransformer
	extends BaseSQLRecordTransformer
	implements SQLRecordTransformer<RequestJWTURI, RequestJWTClaims> {


	/**
	 * If {@code true} multi-tenancy is enabled (configured), so table
	 * records must contain tenant IDs.
	 */
	private boolean isMultiTenant = false;


	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "request_jwts";


	@Override
	public void init(final InitParameters initParams) {

		// These are set once here and read by every later call; without init, multi-tenancy stays
		// off.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();
	}


	@Override
	public String getCreateTableStatement() {

		// Unlike client_jwks, the primary key is uri alone in every dialect, so a tid column, when
		// present, is plain data. rol defaults to -1 for rows written without a lifespan.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"uri VARCHAR(1000) NOT NULL," +
				"client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
				"clm VARCHAR(10000) NOT NULL," +
				"frg VARCHAR(100)," +
				"iat TIMESTAMP NULL," +
				"rol BIGINT DEFAULT -1," +
				" PRIMARY KEY (uri))";
		}
		// Only the MySQL layout leaves clm nullable.
		if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"uri VARCHAR(1000) NOT NULL," +
				"client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
				"clm VARCHAR(10000)," +
				"frg VARCHAR(100)," +
				"iat TIMESTAMP NULL," +
				"rol BIGINT DEFAULT -1," +
				" PRIMARY KEY (uri)" +
				") CHARACTER SET utf8";
		}
		if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"uri TEXT NOT NULL," +
				"client_id TEXT NOT NULL," +
				(isMultiTenant ? "tid TEXT NOT NULL," : "") +
				"clm TEXT NOT NULL," +
				"frg TEXT," +
				"iat TIMESTAMP NULL," +
				"rol BIGINT DEFAULT -1," +
				" CONSTRAINT pk_request_jwts PRIMARY KEY (uri)" +
				")";
		}
		// SQL Server is matched by enum name, and the sysobjects lookup stands in for IF NOT
		// EXISTS. client_id is VARCHAR(80) here, against 100 in the other layouts.
		if ("SQLSERVER2016".equals(sqlDialect.name())) {
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				"uri VARCHAR(1000) NOT NULL," +
				"client_id VARCHAR(80) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL," : "") +
				"clm VARCHAR(MAX) NOT NULL," +
				"frg VARCHAR(100)," +
				"iat DATETIME NULL," +
				"rol BIGINT DEFAULT -1," +
				" CONSTRAINT pk_request_jwts PRIMARY KEY (uri)" +
				")";
		}
		if ("ORACLE18C".equals(sqlDialect.name())) {
			return "CREATE TABLE " + TABLE_NAME + " (" +
				"uri VARCHAR2(1000) NOT NULL," +
				"client_id VARCHAR2(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL," : "") +
				"clm CLOB NOT NULL," +
				"frg VARCHAR2(100)," +
				"iat TIMESTAMP(0) NULL," +
				"rol NUMBER(12,0) DEFAULT -1," +
				" PRIMARY KEY (uri)" +
				")";
		}

		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final RequestJWTURI key) {

		// Lookups match on uri alone, using the same string form of the URI that toSQLRecord
		// writes.
		return Collections.singleton(DSL.field("uri", String.class).equal(key.toString()));
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<RequestJWTURI, RequestJWTClaims> infinispanEntry) {

		final Map<Field<?>, Object> fields = new HashMap<>();

		fields.put(DSL.field("uri"), infinispanEntry.getKey().toString());

		RequestJWTClaims requestJWTClaims = infinispanEntry.getValue();

		fields.put(DSL.field("client_id"), requestJWTClaims.getClientID().getValue());

		if (isMultiTenant) {
			// In multi-tenant mode the claims must carry a tenant ID, since its value is read
			// without a null check.
			fields.put(DSL.field("tid"), requestJWTClaims.getTenantID().getValue());
		}

		Map<String,Object> claimsObject = requestJWTClaims.getClaimsSet().toJSONObject();
		// The tenant issuer has no column of its own, so it is stored inside the claims JSON as
		// t_iss. toInfinispanEntry removes it again when loading.
		if (requestJWTClaims.getTenantIssuerInPAR() != null) {
			claimsObject.put("t_iss", requestJWTClaims.getTenantIssuerInPAR().getValue());
		}
		String claimsString = JSON.toJSON(claimsObject);
		setLongStringField(fields, "clm",claimsString);

		if (requestJWTClaims.getFragment() != null) {
			fields.put(DSL.field("frg"), requestJWTClaims.getFragment());
		}

		// Metadata
		InternalMetadata meta = infinispanEntry.getMetadata();

		if (meta != null) {
			// A negative creation time means none is known, so iat is left NULL.
			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}

			long lifespan = -1;
			// The method may throw an NPE
			try {
				lifespan = meta.lifespan();
			} catch (NullPointerException ignore) {}

			// The lifespan is stored in whole seconds, truncated; for example, 3600000 ms becomes
			// 3600. When no lifespan is written, rol takes its -1 default.
			if (lifespan > -1) {
				fields.put(DSL.field("rol"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}

		// The record key is uri alone, matching the table's primary key.
		return new ImmutableSQLRecord("uri", fields);
	}


	@Override
	public InfinispanEntry<RequestJWTURI, RequestJWTClaims> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		URI requestURI = ExtendedSQLFieldTransformer.parseURI(sqlRecord.get("uri", String.class));

		ClientID clientID = new ClientID(sqlRecord.get("client_id", String.class));
		
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)): null;

		JWTClaimsSet claimsSet;
		Issuer tenantIssuerInPAR = null;
		try {
			claimsSet = JWTClaimsSet.parse(sqlRecord.get("clm", String.class));
			// A t_iss claim, if present, becomes the tenant issuer and is cleared from the claim
			// set by setting it to null, so the claims passed on no longer carry the stored
			// issuer.
			if (claimsSet.getClaim("t_iss") != null) {
				tenantIssuerInPAR = new Issuer(claimsSet.getStringClaim("t_iss"));
				claimsSet = new JWTClaimsSet.Builder(claimsSet).claim("t_iss",null).build();
			}
		} catch (ParseException e) {
			// A malformed claims string fails the load as a PersistenceException.
			throw new PersistenceException(e.getMessage(), e);
		}

		String fragment = sqlRecord.get("frg", String.class);

		RequestJWTClaims requestJWTClaims = new RequestJWTClaims(clientID, claimsSet, fragment,tenantIssuerInPAR,tenantID);

		// Metadata
		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();

		// A NULL iat leaves the creation time unset on the metadata.
		Instant iat = SQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class));

		if (iat != null) {
			metadataBuilder = metadataBuilder.created(iat.toEpochMilli());
		}

		// The null check guards the unboxing below. Only a positive rol becomes a lifespan, so
		// both the -1 default and 0 leave the entry without one; for example, rol 3600 gives a
		// one-hour lifespan.
		if (sqlRecord.get("rol") != null) {
			long lifetime = sqlRecord.get("rol", Long.class);
			if (lifetime > 0) {
				metadataBuilder = metadataBuilder.lifespan(lifetime, TimeUnit.SECONDS);
			}
		}

		return new InfinispanEntry<>(new RequestJWTURI(requestURI), requestJWTClaims, metadataBuilder.build());
	}
}
