package com.nimbusds.openid.connect.provider.config;

/**
 * Selects how a tenant issuer relates to its declared alias issuers when grants persisted under
 * another issuer are reused.
 */
public enum IssuerAliasMode {

	/**
	 * Supports updates to the tenant issuer that preserves existing persisted
	 * grants tied to the old or any previously declared alias issuer, and
	 * matches alias issuer details.
	 */
	MIGRATION,
	
	/**
	 * Empowers the platform owner to establish a new tenant issuer on an
	 * existing tenant, while still allowing users to reuse persisted grants
	 * associated with previously declared alias issuers.
	 */
	PERSISTED_GRANT_ISOLATION;
}
