/*
 * Maps client JWK sets cached under a client ID plus an optional tenant ID to and from rows of the
 * client_jwks SQL table, and back again. getCreateTableStatement builds the table DDL for the
 * configured dialect. toSQLRecord flattens a cache entry into column values, and toInfinispanEntry
 * rebuilds an entry from a retrieved row. The DDL and both mappings read the inherited sqlDialect
 * and isMultiTenant values, so the table layout and the key columns change together.
 */
package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Persists and retrieve embedded client {@link JWKSet JWK sets} in the
 * remote SQL table {@code client_jwks}.
 */
@ThreadSafe
public class RemoteJWKSetTransformer extends ClientIDKeyBasedTransformer<JWKSet> {
	
	
	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "client_jwks";
	
	
	@Override
	public String getCreateTableStatement() {

		// The first matching dialect wins. Each branch adds the tid column and widens the primary
		// key only in multi-tenant mode; for example, multi-tenant H2 gets PRIMARY KEY (client_id,
		// tid).
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL,": "") +
				"jwks VARCHAR(10000) NOT NULL," +
				"PRIMARY KEY (client_id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		}
		if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL,": "") +
				"jwks VARCHAR(10000) NOT NULL," +
				"PRIMARY KEY (client_id" + (isMultiTenant ? ", tid" : "") + ")" +
				") CHARACTER SET utf8";
		}
		if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				"client_id TEXT NOT NULL," +
				(isMultiTenant ? "tid TEXT NOT NULL,": "") +
				"jwks TEXT NOT NULL," +
				"CONSTRAINT pk_client_jwks PRIMARY KEY" +
				" (client_id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		}
		// SQL Server and Oracle are matched by the dialect's enum name rather than by a constant.
		// Here a sysobjects lookup for a user table (xtype 'U') guards the CREATE TABLE in place
		// of IF NOT EXISTS.
		if ("SQLSERVER2016".equals(sqlDialect.name())) {
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				"client_id VARCHAR(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL,": "") +
				"jwks VARCHAR(MAX) NOT NULL," +
				"CONSTRAINT pk_client_jwks PRIMARY KEY" +
				" (client_id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		}
		// This statement carries no existence check, so running it when the table already exists
		// is an SQL error.
		if ("ORACLE18C".equals(sqlDialect.name())) {
			return "CREATE TABLE " + TABLE_NAME + " (" +
				"client_id VARCHAR2(100) NOT NULL," +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL,": "") +
				"jwks CLOB NOT NULL," +
				"PRIMARY KEY (client_id" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		}

		// Reached by any listed dialect's absence; a null dialect never gets here, because the
		// name() call above throws first.
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ClientIDWithTID, JWKSet> infinispanEntry) {
		
		ClientID clientID = infinispanEntry.getKey().getClientID();
		TID tenantID = infinispanEntry.getKey().getTenantID();
		
		final Map<Field<?>, Object> fields = new HashMap<>();
		
		// client_id is always written, while tid is written only when the key carries a tenant.
		fields.put(DSL.field("client_id"), clientID.getValue());
		
		if (tenantID != null) {
			fields.put(DSL.field("tid"), tenantID.getValue());
		}
		
		JWKSet jwkSet = infinispanEntry.getValue();
		String jwksString = JSON.toJSON(jwkSet.toJSONObject());
		// The whole JWK set is stored as its JSON object, serialised to a single string.
		setLongStringField(fields, "jwks", jwksString);
		
		// The key columns follow the multi-tenant flag, not whether tid was set above. In
		// multi-tenant mode the key must therefore hold a tenant ID, or the composite key has no
		// tid value.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(Arrays.asList(DSL.field("client_id"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord("client_id", fields);
		}
	}
	
	
	@Override
	public InfinispanEntry<ClientIDWithTID, JWKSet> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		ClientID clientID = new ClientID(sqlRecord.get("client_id", String.class));
		
		// tid is read only in multi-tenant mode, because single-tenant tables have no such column;
		// otherwise the key's tenant stays null.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		JWKSet jwkSet = ExtendedSQLFieldTransformer.parseJWKSet("jwks", sqlRecord);
		
		// The table stores no metadata, so the rebuilt entry carries null metadata.
		return new InfinispanEntry<>(new ClientIDWithTID(clientID, tenantID), jwkSet, null);
	}
}
