package com.nimbusds.tenants.manager;

/**
 * The tenant manager state: single-tenant or multi-tenant deployment, as
 * loaded by the tenant manager launcher.
 */
public final class TenantManager {


	/**
	 * {@code true} if a multi-tenant deployment is loaded.
	 */
	private static volatile boolean loadedMultiTenant;


	/**
	 * Returns {@code true} if a multi-tenant deployment is loaded, with a
	 * tenants registry.
	 *
	 * @return {@code true} if multi-tenant, {@code false} if
	 *         single-tenant.
	 */
	public static boolean isLoadedMultiTenant() {
		return loadedMultiTenant;
	}


	/**
	 * Sets the loaded deployment.
	 *
	 * @param multiTenant {@code true} if multi-tenant, {@code false} if
	 *                    single-tenant.
	 */
	public static void setLoadedMultiTenant(final boolean multiTenant) {
		loadedMultiTenant = multiTenant;
	}


	/**
	 * Prevents instantiation.
	 */
	private TenantManager() { }
}
