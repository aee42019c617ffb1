package com.nimbusds.keystore;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.keystore.KeyContext;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;

import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only key store for JWK sets.
 */
public interface ReadOnlyKeyStore extends TenantKeyStore {
	
	
	/**
	 * Retrieves a non-revoked JWK set for a context.
	 *
	 * @param context   The context.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The JWK set, {@code null} if none.
	 */
	@Nullable
	JWKSet get(final Context context, final TenantContext tenantCtx);


	/**
	 * Retrieves a non-revoked JWK set for the specified key context.
	 *
	 * @param keyContext    The specified key context.
	 * @param tenantContext The calling tenant context.
	 *
	 * @return The JWK set, {@code null} if none.
	 */
	default @Nullable JWKSet get(final KeyContext keyContext, final TenantContext tenantContext) {

		Context context;

		try {
			// The KeyContext name is mapped by parse ignoring case, so it must equal "op" or
			// "federation" apart from case.
			context = Context.parse(keyContext.name());
		} catch (ParseException e) {
			// Will not happen as long as context strings match
			throw new StoreException(e.getMessage());
		}
		// The enabled contexts are not checked here, and get receives any context that parses.
		return get(context, tenantContext);
	}
}
