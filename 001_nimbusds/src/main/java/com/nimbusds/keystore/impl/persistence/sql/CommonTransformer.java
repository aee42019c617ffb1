package com.nimbusds.keystore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.Map;

import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Base class for keystore persistence to SQL transformers.
 */
public abstract class CommonTransformer<K,V> implements SQLRecordTransformer<K, V> {


	/**
	 * Multi-tenancy mode flag, when {@code true} table records include
	 * the tenant ID.
	 */
	protected boolean isMultiTenant = false;


	/**
	 * The SQL dialect in use.
	 */
	protected SQLDialect sqlDialect;


	/**
	 * Adds a serialised JWK set to the specified SQL fields.
	 *
	 * @param fields  The SQL fields.
	 * @param jwksJSONString The JWK set string. Must not be {@code null}.
	 */
	void setJWKs(final Map<Field<?>, Object> fields, final String jwksJSONString) {

		// Dialects are matched by family here, so every PostgreSQL or Oracle version takes its
		// branch, unlike the exact dialect checks in the create table statements.
		if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {

			fields.put(DSL.field("jwks"), JSON.json(jwksJSONString));

		} else if ("ORACLE".equals(sqlDialect.family().name())) {

			// Oracle stores the set in a CLOB column, so both the field and the bound value are
			// typed as CLOB.
			fields.put(DSL.field("jwks", SQLDataType.CLOB), DSL.val(jwksJSONString, SQLDataType.CLOB));

		} else {

			fields.put(DSL.field("jwks"), jwksJSONString);
		}
	}


	@Override
	public void init(final InitParameters initParams) {

		// Read once at init; the table layout, keys and selection conditions all depend on this
		// flag.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();
	}
}
