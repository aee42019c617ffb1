package com.nimbusds.tenants.manager.spi;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;

import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service provider interface for the tenants registry of a multi-tenant
 * deployment, loaded with {@link java.util.ServiceLoader}.
 */
public interface TenantRegistry extends TenantEventListenerRegistry {


	/**
	 * Initialises the registry. Called once, before any other method.
	 *
	 * @param initContext The init context.
	 */
	void init(final InitContext initContext);


	/**
	 * Registers a new tenant.
	 *
	 * @param tenant The tenant.
	 *
	 * @throws TIDConflictException    If the tenant ID is taken.
	 * @throws IssuerConflictException If the issuer is taken.
	 */
	void put(final Tenant tenant)
		throws TIDConflictException, IssuerConflictException;


	/**
	 * Replaces a registered tenant with the same tenant ID.
	 *
	 * @param tenant The new tenant.
	 *
	 * @return {@code true} if replaced, {@code false} if no tenant with
	 *         the ID is registered.
	 *
	 * @throws IssuerConflictException If the issuer is taken by another
	 *                                 tenant.
	 */
	boolean replace(final Tenant tenant)
		throws IssuerConflictException;


	/**
	 * Removes a tenant.
	 *
	 * @param tenantID The tenant ID.
	 *
	 * @return The removed tenant, {@code null} if none.
	 */
	@Nullable Tenant remove(final TID tenantID);


	/**
	 * Gets a tenant by ID.
	 *
	 * @param tenantID The tenant ID.
	 *
	 * @return The tenant, {@code null} if none.
	 */
	@Nullable Tenant getTenant(final TID tenantID);


	/**
	 * Gets a tenant by ID, by main issuer, or by both, where the issuer
	 * may then be an alias of the tenant.
	 *
	 * @param tid    The tenant ID, {@code null} if not specified.
	 * @param issuer The issuer, {@code null} if not specified.
	 *
	 * @return The tenant, with the issuer alias as its issuer if resolved
	 *         by one, {@code null} if none.
	 */
	@Nullable Tenant getTenant(final @Nullable TID tid, final @Nullable Issuer issuer);


	/**
	 * Passes every registered tenant to the specified consumer.
	 *
	 * @param consumer The consumer.
	 */
	void getTenants(final Consumer<Tenant> consumer);


	/**
	 * Returns the number of registered tenants.
	 *
	 * @return The tenant count.
	 */
	int getTenantCount();


	/**
	 * Shuts the registry down.
	 */
	void shutdown();
}
