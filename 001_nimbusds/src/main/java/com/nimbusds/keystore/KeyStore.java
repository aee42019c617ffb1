package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key store for JWK sets.
 */
public interface KeyStore extends ReadOnlyKeyStore {
	

	/**
	 * Max stored JWK set JSON string char length.
	 */
	int JWK_SET_MAX_CHAR_LENGTH = 500_000;
	
	
	/**
	 * Retrieves the current (latest) non-revoked JWK set for a context.
	 *
	 * @param context           The context.
	 * @param allowLocalCaching {@code true} to allow caching the JWK set
	 *                          in a calling client, {@code false} to
	 *                          request fresh fetch.
	 * @param tenantCtx         The tenant context.
	 *
	 * @return The JWK set, {@code null} if no non-revoked JWK set was
	 *         found for the specified context.
	 */
	@Nullable
	JWKSet peek(final Context context, final boolean allowLocalCaching, final TenantContext tenantCtx);


	/**
	 * Retrieves the current (latest) non-revoked JWK set for a context,
	 * allowing caching the JWK set in a calling client.
	 *
	 * @param context   The context.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The JWK set, {@code null} if no non-revoked JWK set was
	 *         found for the specified context.
	 */
	default @Nullable JWKSet peek(final Context context, final TenantContext tenantCtx) {
		// Callers that do not care about freshness get the locally cacheable result by default.
		return peek(context, true, tenantCtx);
	}
	
	
	/**
	 * Generates and stores a new JWK set for a context. The JWK set is
	 * marked as current.
	 *
	 * <p>If the calling tenant is configured with a static or PKCS#11 JWK set, modifications are disabled, an
	 * exception is thrown.
	 *
	 * @param context   The context.
	 * @param options   The key generation options. May be used to specify the
	 *                  key type and size.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The generated and stored JWK set.
	 *
	 * @throws StaticJWKSetException     If modifications are disabled.
	 * @throws JWKSetAlreadyPresentException If an active JWK set is already present for the specified context.
	 */
	JWKSet generate(final Context context, final Set<Option> options, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetAlreadyPresentException;
	
	
	/**
	 * Validates and imports a JWK set for a context.
	 *
	 * <p>The current (latest) non-revoked JWK set for the specified context must not be present in the key store,
	 * otherwise importing is prohibited.
	 *
	 * <p>If the tenant is configured with a static or PKCS#11 JWK set, modifications are disabled, an exception is
	 * thrown.
	 *
	 * <p>The maximum permitted length for the imported JWK set is {@link #JWK_SET_MAX_CHAR_LENGTH} characters,
	 * excess length generates an exception.
	 *
	 * @param context   The context.
	 * @param jwkSet    The JWK set to import. Must not be {@code null}.
	 * @param tenantCtx The tenant context.
	 *
	 * @throws StaticJWKSetException                  If modifications are disabled.
	 * @throws InvalidJWKSetException                 On an invalid JWK set.
	 * @throws JWKSetLengthExceedsStoreLimitException If the maximum stored JWK set length has been exceeded.
	 * @throws JWKSetAlreadyPresentException              If an active JWK set is already present for the specified context.
	 */
	void validateAndImport(final Context context, final JWKSet jwkSet, final TenantContext tenantCtx)
		throws StaticJWKSetException, InvalidJWKSetException, JWKSetLengthExceedsStoreLimitException, JWKSetAlreadyPresentException;
	
	
	/**
	 * Rotates the current (latest) non-revoked JWK set for a context.
	 *
	 * <p>If the tenant is configured with a static or PKCS#11 JWK set, modifications are disabled, an exception is
	 * thrown.
	 *
	 * @param context   The context.
	 * @param options   The key generation options. May be used to specify the key type and size.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The rotated JWK set.
	 *
	 * @throws StaticJWKSetException                  If modifications are disabled.
	 * @throws JWKSetNotPresentException              If a current JWK set for the specified context is missing.
	 * @throws JWKSetLengthExceedsStoreLimitException If the the maximum stored JWK set length has been exceeded.
	 * @throws ConcurrentJWKSetModificationException  To try again.
	 */
	JWKSet rotate(final Context context, final Set<Option> options, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKSetLengthExceedsStoreLimitException, ConcurrentJWKSetModificationException;
	
	
	/**
	 * Revokes as compromised all non-revoked JWK set keys for a context.
	 *
	 * <p>If the tenant is configured with a static or PKCS#11 JWK set,
	 * modifications are disabled, an exception is thrown.
	 *
	 * @param context   The context.
	 * @param tenantCtx The tenant context.
	 *
	 * @throws StaticJWKSetException        If modifications are disabled.
	 * @throws JWKSetNotPresentException If no current JWK set is present
	 *                                   for the specified context.
	 */
	void revokeAllAsCompromised(final Context context, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException;
	
	
	/**
	 * Removes the specified JWK from a JWK set of a context. Only keys in revoked states can be removed.
	 *
	 * <p>If the tenant is configured with a static or PKCS#11 JWK set, modifications are disabled, an exception is
	 * thrown.
	 *
	 * @param context   The context.
	 * @param kid       The "kid" to remove. Must not be {@code null}.
	 * @param tenantCtx The tenant context.
	 *
	 * @throws StaticJWKSetException              If modifications are disabled.
	 * @throws JWKSetNotPresentException          If no current JWK set is present for the specified context.
	 * @throws JWKIDNotFoundException             If the specified JWK "kid" was not found.
	 * @throws JWKNotInRevokedStateException      If the JWK with the specified "kid" is not in a revoked state.
	 * @throws ConcurrentJWKSetModificationException To try again.
	 */
	void remove(final Context context, final String kid, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKIDNotFoundException, JWKNotInRevokedStateException, ConcurrentJWKSetModificationException;
}
