package com.nimbusds.tenants.manager.utils;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.keystore.KeyContext;
import com.nimbusds.tenants.manager.keystore.TenantKeyStore;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Loads the JWK sets of tenants from the key store and caches them in the
 * tenant context for {@link #MAX_AGE_MILLIS}.
 */
@ThreadSafe
public final class CachingJWKSetLoader {


	/**
	 * The maximum age of a cached JWK set, in milliseconds.
	 */
	public static final long MAX_AGE_MILLIS = 5_000L;


	/**
	 * A JWK set with the time it was loaded.
	 */
	private record Cached(JWKSet jwkSet, long loaded) { }


	/**
	 * The key store, {@code null} if not set.
	 */
	private static volatile @Nullable TenantKeyStore keyStore;


	/**
	 * Sets the key store.
	 *
	 * @param keyStore The key store.
	 */
	public static void setKeyStore(final TenantKeyStore keyStore) {
		CachingJWKSetLoader.keyStore = keyStore;
	}


	/**
	 * Loads the OpenID Provider JWK set of a tenant.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The JWK set, empty if none.
	 */
	public static JWKSet loadForOP(final TenantContext tenantCtx) {
		return load(KeyContext.OP, tenantCtx);
	}


	/**
	 * Loads the federation JWK set of a tenant.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The JWK set, empty if none.
	 */
	public static JWKSet loadForFederation(final TenantContext tenantCtx) {
		return load(KeyContext.FEDERATION, tenantCtx);
	}


	/**
	 * Loads a JWK set of a tenant, from the cache if not older than the
	 * maximum age.
	 */
	private static JWKSet load(final KeyContext keyContext, final TenantContext tenantCtx) {

		String attributeName = CachingJWKSetLoader.class.getName() + "." + keyContext;
		long now = System.currentTimeMillis();

		Cached cached = tenantCtx.getAttribute(attributeName, Cached.class);
		if (cached != null && now - cached.loaded() < MAX_AGE_MILLIS) {
			return cached.jwkSet();
		}

		TenantKeyStore store = keyStore;
		if (store == null) {
			throw new IllegalStateException("Key store not set");
		}

		JWKSet jwkSet = store.get(keyContext, tenantCtx);
		if (jwkSet == null) {
			jwkSet = new JWKSet();
		}

		tenantCtx.setAttribute(attributeName, new Cached(jwkSet, now));
		return jwkSet;
	}


	/**
	 * Prevents instantiation.
	 */
	private CachingJWKSetLoader() { }
}
