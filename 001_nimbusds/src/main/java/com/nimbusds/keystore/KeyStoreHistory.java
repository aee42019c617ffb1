package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.function.BiConsumer;

/**
 * Key store history.
 */
public interface KeyStoreHistory {
	
	
	/**
	 * Iterates through the JWK set history for the specified context.
	 *
	 * @param context   The context.
	 * @param consumer  The history consumer to apply to each time-stamped
	 *                  {@link JWKSet}.
	 * @param tenantCtx The tenant context.
	 */
	void getHistory(final Context context, final BiConsumer<TimeStampedContext, JWKSet> consumer, final TenantContext tenantCtx);
}
