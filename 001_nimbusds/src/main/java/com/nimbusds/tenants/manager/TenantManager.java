package com.nimbusds.tenants.manager;

import com.nimbusds.tenants.manager.spi.TenantRegistry;

import java.util.ServiceLoader;

/**
 * The tenant manager deployment: multi-tenant when a {@link TenantRegistry}
 * plug-in is registered for {@link ServiceLoader} (in
 * {@code META-INF/services}), else single-tenant.
 */
public final class TenantManager {


	/**
	 * {@code true} if a tenant registry plug-in is loaded.
	 */
	private static final boolean LOADED_MULTI_TENANT = ServiceLoader.load(TenantRegistry.class, TenantManager.class.getClassLoader()).findFirst().isPresent();


	/**
	 * Returns {@code true} if a multi-tenant deployment is loaded, with a
	 * tenant registry plug-in.
	 *
	 * @return {@code true} if multi-tenant, {@code false} if
	 *         single-tenant.
	 */
	public static boolean isLoadedMultiTenant() {
		// Decided once, when TenantManager is initialised. A plug-in added afterwards doesn't
		// switch the deployment mode.
		return LOADED_MULTI_TENANT;
	}


	/**
	 * Prevents instantiation.
	 */
	private TenantManager() { }
}
