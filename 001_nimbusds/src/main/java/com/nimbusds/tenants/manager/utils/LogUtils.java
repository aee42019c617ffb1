package com.nimbusds.tenants.manager.utils;

import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Logging utilities: the tenant part of a log line, appended after its
 * code.
 */
public final class LogUtils {


	/**
	 * Returns the tenant log parameter for the specified tenant context.
	 *
	 * @param tenantCtx The tenant context, {@code null} if none.
	 *
	 * @return {@code " [tid=...]"}, an empty string if no tenant ID.
	 */
	public static String log(final @Nullable TenantContext tenantCtx) {
		return log(tenantCtx != null ? tenantCtx.getTenantID() : null);
	}


	/**
	 * Returns the tenant log parameter for the specified tenant ID.
	 *
	 * @param tid The tenant ID, {@code null} if none.
	 *
	 * @return {@code " [tid=...]"}, an empty string if no tenant ID.
	 */
	public static String log(final @Nullable TID tid) {
		return tid != null ? " [tid=" + tid.getValue() + "]" : "";
	}


	/**
	 * Prevents instantiation.
	 */
	private LogUtils() { }
}
