package com.nimbusds.tenants.manager.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key store of the tenants' JWK sets.
 */
public interface TenantKeyStore {


	/**
	 * The servlet context attribute name for the key store.
	 */
	String SERVLET_CTX_ATTRIBUTE_NAME = TenantKeyStore.class.getName();


	/**
	 * Retrieves the non-revoked JWK set of a tenant for a key context.
	 *
	 * @param keyContext    The key context.
	 * @param tenantContext The tenant context.
	 *
	 * @return The JWK set, {@code null} if none.
	 */
	@Nullable JWKSet get(final KeyContext keyContext, final TenantContext tenantContext);
}
