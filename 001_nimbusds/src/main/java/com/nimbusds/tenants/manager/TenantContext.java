package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Properties;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant context: the issuer, identifier and configuration properties of a
 * tenant, with attributes for caching objects derived from them.
 */
public interface TenantContext {


	/**
	 * Returns {@code true} for a single-tenant deployment.
	 *
	 * @return {@code true} if single-tenant, else {@code false}.
	 */
	boolean isSingleTenantDeployment();


	/**
	 * Returns {@code true} for a multi-tenant deployment.
	 *
	 * @return {@code true} if multi-tenant, else {@code false}.
	 */
	boolean isMultiTenantDeployment();


	/**
	 * Returns the issuer of the tenant, an issuer alias if the tenant
	 * was resolved by one.
	 *
	 * @return The issuer.
	 */
	Issuer getIssuer();


	/**
	 * Returns the issuer aliases of the tenant.
	 *
	 * @return The issuer aliases.
	 */
	IssuerAliases getIssuerAliases();


	/**
	 * Returns the tenant identifier.
	 *
	 * @return The tenant identifier, {@code null} for a single-tenant
	 *         deployment.
	 */
	@Nullable TID getTenantID();


	/**
	 * Returns {@code true} if the tenant is enabled.
	 *
	 * @return {@code true} if enabled, else {@code false}.
	 */
	boolean isEnabled();


	/**
	 * Returns the tenant configuration properties.
	 *
	 * @return The properties.
	 */
	Properties getTenantProperties();


	/**
	 * Returns the attribute with the specified key.
	 *
	 * @param key  The attribute key.
	 * @param type The attribute type.
	 *
	 * @return The attribute, {@code null} if none or of another type.
	 */
	<T> T getAttribute(final String key, final Class<T> type);


	/**
	 * Returns the attribute keys.
	 *
	 * @return The attribute keys.
	 */
	Set<String> getAttributeNames();


	/**
	 * Sets the attribute with the specified key.
	 *
	 * @param key   The attribute key.
	 * @param value The attribute value, {@code null} to remove it.
	 */
	void setAttribute(final String key, final Object value);
}
