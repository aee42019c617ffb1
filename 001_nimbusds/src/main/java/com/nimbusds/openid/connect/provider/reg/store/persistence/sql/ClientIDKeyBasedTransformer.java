package com.nimbusds.openid.connect.provider.reg.store.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.common.persistence.sql.BaseSQLRecordTransformer;
import com.nimbusds.openid.connect.provider.reg.store.ClientIDWithTID;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.Collection;
import java.util.Collections;

import org.jooq.Condition;
import org.jooq.impl.DSL;

/**
 * OIDC client item transformer for SQL persistence.
 *
 * <p>Uses a {@link ClientIDWithTID} key entity.
 */
abstract class ClientIDKeyBasedTransformer<V> extends BaseSQLRecordTransformer
	implements SQLRecordTransformer<ClientIDWithTID, V> {
	
	
	/**
	 * Whether multi-tenancy is enabled.
	 */
	protected boolean isMultiTenant = false;
	
	
	/**
	 * Extended SQL record field transformer.
	 */
	protected ExtendedSQLFieldTransformer ft;
	
	
	@Override
	public void init(final InitParameters initParams) {
		// If multitenantLUT loaded then we look for a tid attr in the items
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		
		// Must be set before the field transformer is created, since that captures the dialect.
		sqlDialect = initParams.sqlDialect();
		
		ft = new ExtendedSQLFieldTransformer(sqlDialect);
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final ClientIDWithTID key) {
		ClientID clientID = key.getClientID();
		TID tenantID = key.getTenantID();
		// With a tenant ID the row is matched on both client_id and tid; without one only
		// client_id is compared, so the tid column is not checked.
		if (tenantID != null) {
			return Collections.singleton(DSL.field("client_id", String.class)
				.equal(clientID.getValue())
				.and(
					DSL.field("tid", String.class).eq(tenantID.getValue())
				)
			);
		} else {
			return Collections.singleton(DSL.field("client_id", String.class).equal(clientID.getValue()));
		}
	}
}
