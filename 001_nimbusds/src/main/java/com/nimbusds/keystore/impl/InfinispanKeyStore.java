package com.nimbusds.keystore.impl;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.loader.FileInputStreamSource;
import com.nimbusds.jose.jwk.loader.JWKMetaLogger;
import com.nimbusds.jose.jwk.loader.JWKSetLoader;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.keystore.ConcurrentJWKSetModificationException;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.ECCurve;
import com.nimbusds.keystore.EdDSACurve;
import com.nimbusds.keystore.InvalidJWKSetException;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetLengthExceedsStoreLimitException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.KeyStore;
import com.nimbusds.keystore.KeyStoreHistory;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.Mode;
import com.nimbusds.keystore.NoEdDSAKey;
import com.nimbusds.keystore.Option;
import com.nimbusds.keystore.RSAKeyBitSize;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.TimeStampedContext;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.openid.connect.provider.jwkset.gen.JWKsGenerator;
import com.nimbusds.openid.connect.provider.jwkset.gen.OFKeyArgs;
import com.nimbusds.openid.connect.provider.jwkset.gen.OPKeyArgs;
import com.nimbusds.openid.connect.provider.jwkset.gen.X509CertArgs;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKsValidator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Multi-tenant Infinispan key store. It features {@link JWKSetEncryption
 * encryption at rest} of the managed JWK sets in the underlying cache.
 *
 * <p>This key store differentiates between the following key JWK set types:
 *
 * <ul>
 *     <li>Static JWK sets: Loaded on-demand from provided filesystem files.
 *         They never get cached and are independent of tenants.
 *     <li>PKCS#11 hardware JWK sets: Loaded on-demand from a {@code PKCS11}
 *         keystore. Optionally can get merged with static JWK sets, if
 *         provided. They never get cached and are independent of tenants.
 *     <li>Managed JWK sets: Shared between tenants in the underlying storage,
 *         but to comply with multi-tenancy there must be a "short cache",
 *         private for the tenant in each instance for sufficient speed of
 *         access. The cache lifetime is tenant-specific and determined by the
 *         {@code jwkSetCacheLifetime} tenant configuration setting.
 * </ul>
 *
 * <p>To get a JWK set for a tenant the order of precedence is as follows:
 *
 * <ol>
 *     <li>First look for a static JWK set.
 *     <li>Next look for a PKCS#11 JWK set.
 *     <li>Last look into the managed JWK set cache and/or underlying storage.
 * </ol>
 *
 * <p>This implementation assumes a stateful (Infinispan) cache and distributed
 * (Infinispan) storage.
 */
@ThreadSafe
public class InfinispanKeyStore implements KeyStore, KeyStoreHistory {


	/**
	 * The name of the managed JWKSet map managed in the cluster.
	 */
	public static final String JWKS_MAP_NAME = "keyStore.jwkSetMap";


	/**
	 * The name of the managed JWKSet history map managed in the cluster.
	 */
	public static final String JWKS_HISTORY_MAP_NAME = "keyStore.jwkSetHistoryMap";


	/**
	 * The managed {@link ContextKey JWK set contexts} mapped to encrypted
	 * JWK sets.
	 */
	private final Cache<ContextKey, TimeStampedEncryptedJWKSet> jwksMap;


	/**
	 * State-aware work-arounds for the managed JWK sets.
	 */
	private final CacheWorkArounds<ContextKey, TimeStampedEncryptedJWKSet> jwksMapWorkArounds;


	/**
	 * The managed JWK set history mapped by time-stamped {@link
	 * ContextKey JWK set contexts}. The values are encrypted JWK sets.
	 */
	private final Cache<TimeStampedContextKey, EncryptedJWKSet> jwksHistoryMap;


	/**
	 * The managed JWK set encryption.
	 */
	private final JWKSetEncryption enc;


	/**
	 * The input stream source for resolving file resources from the
	 * filesystem.
	 */
	private final FileInputStreamSource fisSource;


	/**
	 * A wrapper for {@link DateUtils#nowWithSecondsPrecision}.
	 *
	 * <p>Used to ensure collection of current time is explicitly done with
	 * second precision due to the second precision expected for the JWT
	 * date-time claims.
	 *
	 * @return The current date and time, as {@link Instant}.
	 */
	static Instant nowWithSecondPrecision() {

		// Second precision keeps time stamps consistent with JWT date-time claims and gives
		// history keys a one-second granularity, which storeHistory() relies on when it retries.
		return DateUtils.nowWithSecondsPrecision().toInstant();
	}


	/**
	 * Ensures a {@link Context} is enabled.
	 *
	 * @param ctx The context.
	 *
	 */
	static void ensureContextIsEnabled(final Context ctx) {

		// Thrown for any context outside Context.ENABLED_CONTEXTS, before any store access.
		if (! Context.ENABLED_CONTEXTS.contains(ctx)) {
			throw new IllegalArgumentException("Context " + ctx + " is not enabled");
		}
	}


	/**
	 * JWK sets loaded from a {@code PKCS11} keystore for a single-tenant
	 * deployment.
	 */
	private final ConcurrentMap<Context, JWKSet> singleTenantPKCS11JWKSets = new ConcurrentHashMap<>();


	/**
	 * Tenant caches of JWK sets with short-term life-time.
	 */
	private final ConcurrentMap<ContextKey, TimeStampedJWKSet> shortCache = new ConcurrentHashMap<>();


	/**
	 * Creates a new multi-tenant Infinispan key store.
	 *
	 * @param encJWK       The JWK for encrypting and decrypting the
	 *                     managed JWK sets. If {@code null} the managed JWK
	 *                     sets will be stored in plain-text and so the
	 *                     Infinispan cache shall be secured internally by
	 *                     the host system.
	 * @param cacheManager The Infinispan embedded cache manager. Must not
	 *                     be {@code null}.
	 * @param fisSource    Input stream source for getting file resources
	 *                     from the filesystem. Must not be {@code null}.
	 */
	public InfinispanKeyStore(final @Nullable OctetSequenceKey encJWK,
				  final EmbeddedCacheManager cacheManager,
				  final FileInputStreamSource fisSource) {

		jwksMap = cacheManager.getCache(JWKS_MAP_NAME);
		jwksMapWorkArounds = new CacheWorkArounds<>(jwksMap, Loggers.MAIN);
		jwksHistoryMap = cacheManager.getCache(JWKS_HISTORY_MAP_NAME);
		// A null encryption key makes JWKSetEncryption keep sets in plain text.
		enc = new JWKSetEncryption(encJWK);

		this.fisSource = Objects.requireNonNull(fisSource);

		Loggers.MAIN.info("[KS1000] Initialized key store");
	}


	public JWKSetEncryption getJWKSetEncryption() {
		return enc;
	}


	/**
	 * Loads the {@code PKCS11} JWK set for the specified context (which
	 * must already be enabled for the tenant).
	 *
	 * @param ctx The context, ensure it is enabled for the tenant before
	 *            calling this method. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if not found.
	 *
	 * @throws StoreException Invalid or key store exception.
	 */
	@Nullable
	JWKSet loadPKCS11Keys(final Context ctx, final TenantContext tenantCtx) {

		ensureContextIsEnabled(ctx);

		// PKCS#11 keys are only used in a single-tenant deployment, since
		// singleTenantPKCS11JWKSets is keyed by context alone and would otherwise be shared by all
		// tenants.
		if (tenantCtx.isMultiTenantDeployment()) {
			return null;
		}

		JWKSet pkcs11JWKSet;

		try {
			pkcs11JWKSet = JWKSetLoader.loadFromPKCS11(TenantConfiguration.from(tenantCtx).pkcs11.get(ctx), fisSource);

		} catch (JOSEException e) {
			String msg = "Couldn't load PKCS#11 JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS0165]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}

		// A missing PKCS#11 set isn't remembered, so each call retries loading it.
		if (pkcs11JWKSet == null) {
			return null;
		}

		// Store cached copy
		singleTenantPKCS11JWKSets.put(ctx, pkcs11JWKSet);

		Loggers.KEY_STORE.info("[KS0164]{} Key store loaded PKCS#11 {} JWK set:", LogUtils.log(tenantCtx), ctx);
		JWKMetaLogger.log(pkcs11JWKSet);

		return pkcs11JWKSet;
	}


	/**
	 * Validates the key types, usages, algorithms and minimum required
	 * keys per context.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param jwkSet    The JWK set for the context. May be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private static void validatePresenceOfMinimumRequiredKeys(final Context ctx,
								  final @Nullable JWKSet jwkSet,
								  final TenantContext tenantCtx) {

		// A null set is accepted without error here; callers then return null.
		if (jwkSet == null) {
			return;
		}

		try {
			switch (ctx) {
				case OP:
					JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(jwkSet);
					break;
				case FEDERATION:
					JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(jwkSet);
					break;
				default:
					assert false;
					break;
			}
		} catch (JOSEException e) {
			String msg = "Invalid JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS20124]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Prepends any PKCSs11 hardware keys to the specified JWK set.
	 *
	 * @param ctx          The context. Must not be {@code null}.
	 * @param staticJWKSet The static JWK set for the context. May be
	 *                     {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The hardware-prepended JWK set, or the unchanged input
	 *         static JWK set if no PKCS#11 keys are available.
	 */
	@Nullable
	private JWKSet prependPKCS11Keys(final Context ctx,
					 final @Nullable JWKSet staticJWKSet,
					 final TenantContext tenantCtx) {

		// Multi-tenant deployments skip PKCS#11 and get the static set unchanged, even when it is
		// null.
		if (tenantCtx.isMultiTenantDeployment()) {
			return staticJWKSet;
		}

		// Infer the mode for the specified context and tenant
		Mode mode = Mode.infer(ctx, TenantConfiguration.from(tenantCtx));

		switch (mode) {
			case STATIC:
				// Use staticJWKSet
				return staticJWKSet;

			case PKCS11:
				// Get or load PKCS#11 JWKSet
				JWKSet pkcs11JWKSet = singleTenantPKCS11JWKSets.get(ctx);
				// A set in singleTenantPKCS11JWKSets is returned without validation again;
				// validation runs only right after a load.
				if (pkcs11JWKSet != null) {
					return pkcs11JWKSet;
				}
				pkcs11JWKSet = loadPKCS11Keys(ctx, tenantCtx);
				validatePresenceOfMinimumRequiredKeys(ctx, pkcs11JWKSet, tenantCtx);
				return pkcs11JWKSet;

			case PKCS11_WITH_STATIC:
				// Get or load PKCS#11 JWKSet
				pkcs11JWKSet = singleTenantPKCS11JWKSets.get(ctx);
				if (pkcs11JWKSet != null) {
					// The merge is done on every call, because only the PKCS#11 part is kept in
					// singleTenantPKCS11JWKSets.
					return JWKSetUtils.merge(pkcs11JWKSet, staticJWKSet);
				}
				// Load PKCS#11 JWKSet
				pkcs11JWKSet = loadPKCS11Keys(ctx, tenantCtx);
				JWKSet merged = JWKSetUtils.merge(pkcs11JWKSet ,staticJWKSet);
				// The minimum required keys are checked on the merged result, so static keys can
				// supply what the PKCS#11 set lacks.
				validatePresenceOfMinimumRequiredKeys(ctx, merged, tenantCtx);
				return merged;

			default:
				assert false;
				return null;
		}
	}


	/**
	 * Loads a JWK set from the in-memory cache.
	 *
	 * @param ctx       The context. Must not be {@code null}
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if not found or cache expired.
	 */
	private JWKSet loadFromCache(final Context ctx, final TenantContext tenantCtx) {

		TimeStampedJWKSet timeStamped = shortCache.get(new ContextKey(ctx, tenantCtx.getTenantID()));

		if (timeStamped == null) {
			return null;
		}

		// The time stamp of a short cache entry is its expiry, not its creation time; an entry
		// past expiry is treated as absent but isn't removed here, only overwritten by the next
		// cache() call.
		if (Instant.now().isAfter(timeStamped.ts())) {
			return null;
		}

		Loggers.KEY_STORE.debug("[KS2060]{} Cache hit: ctx={} exp={}",
			LogUtils.log(tenantCtx),
			ctx,
			timeStamped.ts().getEpochSecond()
		);

		return timeStamped.jwkSet();
	}


	/**
	 * Caches a retrieved JWK set in-memory.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param jwkSet    The JWK set. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private void cache(final Context ctx, final JWKSet jwkSet, final TenantContext tenantCtx) {

		int cacheLifetime = TenantConfiguration.from(tenantCtx).jwkSetCacheLifetime;

		// A lifetime of zero or below turns off the short cache for the tenant: nothing is put, so
		// every read falls through to jwksMap.
		if (cacheLifetime < 1) {
			return;
		}

		// Example: a lifetime of 30 with the current time at epoch second 1000 gives an entry
		// valid until second 1030.
		Instant exp = Instant.now().plusSeconds(cacheLifetime);

		Loggers.KEY_STORE.debug("[KS2061]{} Cache put: ctx={} exp={}",
			LogUtils.log(tenantCtx),
			ctx,
			exp.getEpochSecond()
		);

		shortCache.put(
			new ContextKey(ctx, tenantCtx.getTenantID()),
			new TimeStampedJWKSet(exp, jwkSet)
		);
	}


	/**
	 * Clears the in-memory cache for the specified context.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	private void clearCache(final Context ctx, final TenantContext tenantCtx) {

		// Only the local short cache of this instance is cleared; short caches of other nodes keep
		// serving the old set until their entries expire.
		shortCache.remove(new ContextKey(ctx, tenantCtx.getTenantID()));
	}


	/**
	 * Attempts to load a static or PKCS#11 JWK set, or from the cache,
	 * for the specified context and tenant.
	 *
	 * <p>Note this method does not attempt to get a JWK set from the
	 * underlying store.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param skipCache If {@code true} the non-expired JWK set cache
	 *                  will be skipped for the tenant.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if not found.
	 */
	private JWKSet loadStaticOrPKCS11OrCached(final Context ctx,
						  final boolean skipCache,
						  final TenantContext tenantCtx) {
		// static JKWSets override
		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		// Static and PKCS#11 sets take precedence over the managed store and short cache, and
		// skipCache has no effect on them, since they are never put in the short cache.
		Mode mode = Mode.infer(ctx, config);

		if (mode == Mode.STATIC) {
			// Use staticJWKSet
			return config.staticJWKSet.get(ctx);
		}

		if (mode.includesPKCS11()) {
			return prependPKCS11Keys(ctx, config.staticJWKSet.get(ctx), tenantCtx);
		}

		// Skipping returns null so that peek() goes to jwksMap, which then refreshes the short
		// cache through loadFromStore().
		if (skipCache) {
			// force re-fetching from the backend
			return null;
		}

		return loadFromCache(ctx, tenantCtx);
	}


	@Override
	@Nullable
	public JWKSet peek(final Context ctx, final boolean skipCache, final TenantContext tenantCtx) {

		ensureContextIsEnabled(ctx);

		JWKSet jwkSet = loadStaticOrPKCS11OrCached(ctx, skipCache, tenantCtx);

		if (jwkSet != null) {
			return jwkSet;
		}

		// Load from the cache and/or underlying store
		TimeStampedJWKSet loaded = loadFromStore(ctx, tenantCtx);
		if (loaded != null) {
			return loaded.jwkSet();
		}

		return null;
	}


	@Override
	@Nullable
	public JWKSet get(final Context ctx, final TenantContext tenantCtx) {

		ensureContextIsEnabled(ctx);

		JWKSet jwkSet = loadStaticOrPKCS11OrCached(ctx, false, tenantCtx);

		if (jwkSet != null) {
			return jwkSet;
		}

		// Load from the cache and/or underlying store
		TimeStampedJWKSet loaded = loadFromStore(ctx, tenantCtx);
		if (loaded != null) {
			return loaded.jwkSet();
		}

		// No found in cache or underlying store

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);

		// The initial import applies only while importExp is still in the future; once it has
		// passed, generateIfEmpty decides instead.
		if (config.importIfEmpty.get(ctx) != null && config.importExp.isAfter(Instant.now())) {

			// Attempt to perform an initial JWK set import
			JWKSet jwkSetToImport = TenantConfiguration.from(tenantCtx).importIfEmpty.get(ctx);

			try {
				// In validateAndImport() the import goes through storeInitial()'s put-if-absent,
				// so when several nodes try at once only one stores it.
				validateAndImport(ctx, jwkSetToImport, tenantCtx);

				// We now assume the import to have succeeded
				return jwkSetToImport;

			} catch (InvalidJWKSetException | JWKSetLengthExceedsStoreLimitException e) {
				throw new StoreException("Couldn't import JWK set for " + ctx.name() + " context: " + e.getMessage(), e);
			} catch (JWKSetAlreadyPresentException e) {
				// Don't attempt to generate
			} catch (StaticJWKSetException e) {
				assert false;
			}

		} else {

			if (! config.generateIfEmpty.get(ctx)) {
				return null;
			}

			try {
				// Try to generate using default key args and options,
				// will be generated only if no JWK still present
				return generate(ctx, Set.of(), tenantCtx);

			} catch (JWKSetAlreadyPresentException e) {

				// ok, JWK set exists, probably generated by another server
				// just return it

			} catch (StaticJWKSetException e) {
				assert false;
			}
		}

		// Try to return after concurrent import or generate
		loaded = loadFromStore(ctx, tenantCtx);
		return loaded != null ? loaded.jwkSet() : null;
	}


	@Override
	public JWKSet generate(final Context ctx, final Set<Option> options, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetAlreadyPresentException {

		ensureContextIsEnabled(ctx);

		// Static and PKCS#11 modes can't be changed through the store; this check comes before any
		// key is revoked or generated.
		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		if (options.contains(RevokeAllActiveKeysAsCompromised.INSTANCE)) {

			try {
				// Compromised keys are revoked and removed from jwksMap first, which clears the
				// slot for storeInitial() below; without this, generation would fail as already
				// present.
				revokeAllAsCompromised(ctx, tenantCtx);

			} catch (JWKSetNotPresentException e) {

				Loggers.KEY_STORE.info("[KS2004]{} Found no keys to revoke for {} context", LogUtils.log(tenantCtx), ctx.name());
			}
		}

		Loggers.KEY_STORE.info("[KS2010]{} Generating JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());

		JWKSet jwkSet;

		try {
			if (Context.OP.equals(ctx)) {
				// Generate OIDC Provider key set
				jwkSet = JWKsGenerator.OP.generate(
					new OPKeyArgs(
						RSAKeyBitSize.resolveBitSize(options, TenantConfiguration.from(tenantCtx).defaultRSAKeySize),
						false,
						options.contains(NoEdDSAKey.INSTANCE),
						false,
						X509CertArgs.NONE
					),
					message -> Loggers.KEY_STORE.info("[KS2000]{} {}", LogUtils.log(tenantCtx), message)
				);
			} else if (Context.FEDERATION.equals(ctx)) {

				// Generate OpenID Federation Entity key set
				ECCurve ec = ECCurve.resolve(options);
				EdDSACurve edDSA = EdDSACurve.resolve(options);

				boolean includeEC = ec != null;
				boolean includeEdDSA = edDSA != null;
				// RSA is included when an RSA bit size option is given, or as the default when
				// neither an EC nor an EdDSA curve was asked for; "&&" binds tighter than "||"
				// here.
				boolean includeRSA = options.stream().anyMatch(o -> o instanceof RSAKeyBitSize) || ! includeEC && ! includeEdDSA;

				int defaultRSAKeySize = TenantConfiguration.from(tenantCtx).defaultRSAKeySize;

				jwkSet = JWKsGenerator.Federation.generate(
					new OFKeyArgs(
						includeRSA,
						includeRSA ? RSAKeyBitSize.resolveBitSize(options, defaultRSAKeySize) : defaultRSAKeySize,
						includeEC,
						includeEC ? ec.curve() : null,
						includeEdDSA,
						includeEdDSA ? edDSA.curve() : null
					),
					message -> Loggers.KEY_STORE.info("[KS2001]{} {}", LogUtils.log(tenantCtx), message)
				);
			} else {
				throw new UnknownContextException(ctx);
			}
		} catch (JOSEException e) {
			String msg = "Couldn't generate JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2013]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}

		try {
			// The time stamp has second precision to match JWT date-time claims and the history
			// keys.
			storeInitial(ctx, new TimeStampedJWKSet(nowWithSecondPrecision(), jwkSet), tenantCtx);
		} catch (JWKSetLengthExceedsStoreLimitException e) {
			String msg = "Couldn't store generated JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2014]{} {}", LogUtils.log(tenantCtx), msg);
			throw new StoreException(msg, e);
		}

		return jwkSet;
	}


	@Override
	public void validateAndImport(final Context ctx, final JWKSet jwkSet, final TenantContext tenantCtx)
		throws StaticJWKSetException, InvalidJWKSetException, JWKSetLengthExceedsStoreLimitException, JWKSetAlreadyPresentException {

		ensureContextIsEnabled(ctx);

		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		Loggers.KEY_STORE.info("[KS2009]{} Importing JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());

		try {
			if (Context.OP.equals(ctx)) {
				JWKsValidator.OP.validatePresenceOfMinimumRequiredKeys(jwkSet);
			} else if (Context.FEDERATION.equals(ctx)) {
				JWKsValidator.Federation.validatePresenceOfMinimumRequiredKeys(jwkSet);
			} else {
				throw new UnknownContextException(ctx);
			}
		} catch (JOSEException e) {
			String msg = "Couldn't import JWK set for " + ctx.name() + " context: " + e.getMessage();
			Loggers.KEY_STORE.error("[KS2012]{} {}", LogUtils.log(tenantCtx), msg);
			throw new InvalidJWKSetException(msg, e);
		}

		storeInitial(ctx, new TimeStampedJWKSet(nowWithSecondPrecision(), jwkSet), tenantCtx);
	}


	@Nullable
	private TimeStampedEncryptedJWKSet loadEncrypted(final Context ctx, final @Nullable TID tenantID) {

		// Clears any stale local copy first so the read reflects the shared store.
		jwksMapWorkArounds.clearCacheIfStateless();

		return jwksMap.get(new ContextKey(ctx, tenantID));
	}


	/**
	 * Loads a decrypted JWK set from the cache or underlying store.
	 *
	 * @param ctx       The context. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set, {@code null} if not found.
	 */
	@Nullable
	private TimeStampedJWKSet loadFromStore(final Context ctx, final TenantContext tenantCtx) {

		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());

		if (loaded == null) {
			return null;
		}

		// Decrypt
		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());

		// Cache
		cache(ctx, jwkSet, tenantCtx);

		return new TimeStampedJWKSet(loaded.ts(), jwkSet);
	}


	/**
	 * Stores the specified initial construction (import, generation) of a
	 * time-stamped JWK set.
	 *
	 * @param ctx                 The context of the JWK set. Must not be
	 *                            {@code null}.
	 * @param timeStampedJWKSet   The time-stamped JWK set. Must not be
	 *                            {@code null}.
	 * @param tenantCtx           The tenant context. Must not be {@code
	 *                            null}.
	 *
	 * @throws JWKSetLengthExceedsStoreLimitException If the time-stamped
	 *                                                JWK set size exceeds
	 *                                                the underlying store
	 *                                                limit.
	 * @throws JWKSetAlreadyPresentException          If a JWK set is
	 *                                                already present in
	 *                                                the store.
	 */
	private void storeInitial(final Context ctx,
				  final TimeStampedJWKSet timeStampedJWKSet,
				  final TenantContext tenantCtx)
		throws JWKSetLengthExceedsStoreLimitException, JWKSetAlreadyPresentException {
		// Encrypt JWKSet
		EncryptedJWKSet encryptedJWKSet = enc.encryptJWKSet(timeStampedJWKSet.jwkSet());

		TimeStampedEncryptedJWKSet encryptedJWKSetToStore =
			new TimeStampedEncryptedJWKSet(timeStampedJWKSet.ts(), encryptedJWKSet);

		// Ensure store limit will not be exceeded
		if (encryptedJWKSetToStore.toString().length() > 500_000) {
			throw new JWKSetLengthExceedsStoreLimitException(500_000);
		}

		// Attempt to put-if-absent
		jwksMapWorkArounds.clearCacheIfStateless();
		// putIfAbsent makes the first import or generation win across the cluster; a caller that
		// loses gets JWKSetAlreadyPresentException and its own set is discarded, not cached and
		// not put in history.
		if (jwksMap.putIfAbsent(new ContextKey(ctx, tenantCtx.getTenantID()), encryptedJWKSetToStore) != null) {
			throw new JWKSetAlreadyPresentException(ctx);
		} else {
			// Cache
			cache(ctx, timeStampedJWKSet.jwkSet(), tenantCtx);
		}

		Loggers.KEY_STORE.info("[KS2007]{} Stored JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());

		// Store in history
		storeHistory(ctx, new TimeStampedEncryptedJWKSet(timeStampedJWKSet.ts(), encryptedJWKSet), tenantCtx.getTenantID());
	}


	/**
	 * Stores a time-stamped JWKSet in the managed history.
	 *
	 * @param ctx                      The context of the JWK set. Must not
	 *                                 be {@code null}.
	 * @param timeStampedEncryptedJWKSet The time-stamped and encrypted JWK
	 *                                 set to store. Must not be {@code
	 *                                 null}.
	 * @param tenantID                 Optional tenant ID, {@code null} for
	 *                                 single-tenant.
	 */
	private void storeHistory(final Context ctx,
				  final TimeStampedEncryptedJWKSet timeStampedEncryptedJWKSet,
				  final @Nullable TID tenantID) {

		int attempts = 0;
		Instant ts = timeStampedEncryptedJWKSet.ts();

		while (attempts++ < 5) {

			// The first attempt keeps the caller's time stamp so the history entry matches the
			// stored JWK set; later attempts take a fresh second-precision time, since a collision
			// means another entry already holds that second for this context and tenant.
			ts = attempts == 1 ? ts : nowWithSecondPrecision();

			// putIfAbsent keeps two writers within the same second from overwriting each other's
			// history entry, because the key is the time stamp plus context and tenant.
			if (jwksHistoryMap.putIfAbsent(new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID)), timeStampedEncryptedJWKSet.encryptedJWKSet()) == null) {
				// Done
				return;
			}

			// Concurrency conflict
			try {
				// Sleeping one second moves the next attempt to a new second-precision time stamp;
				// with 5 attempts the method gives up after about 4 to 5 seconds of collisions and
				// throws StoreException.
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
				// An interrupt aborts the history write; the main map has already been updated by
				// then, so the stored JWK set stays in place without its history entry.
				throw new StoreException(e.getMessage(), e);
			}
		}

		String msg = "Couldn't store JWK set history for " + ctx.name() + " context: Concurrency conflict";
		Loggers.KEY_STORE.error("[KS2011]{} {}", LogUtils.log(tenantID), msg);
		throw new StoreException(msg);
	}


	@Override
	public JWKSet rotate(final Context ctx, final Set<Option> options, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKSetLengthExceedsStoreLimitException, ConcurrentJWKSetModificationException {

		ensureContextIsEnabled(ctx);

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);

		if (Mode.infer(ctx, config).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		// Retrieve the existing JWK set
		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());

		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}

		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());

		Loggers.KEY_STORE.info("[KS2008]{} Rotating JWK set for {} context", LogUtils.log(tenantCtx), ctx.name());

		// Generate new rotated JWK set
		JWKSet newJWKSet;

		try {
			if (Context.OP.equals(ctx)) {
				newJWKSet = JWKsGenerator.OP.generateAndPrefixNewRotatingKeys(
					jwkSet,
					new OPKeyArgs(
						RSAKeyBitSize.resolveBitSize(options, config.defaultRSAKeySize),
						false,
						options.contains(NoEdDSAKey.INSTANCE),
						false,
						X509CertArgs.NONE
					),
					message -> Loggers.KEY_STORE.info("[KS2002]{} {}", LogUtils.log(tenantCtx), message)
				);
			} else if (Context.FEDERATION.equals(ctx)) {

				// Generate OpenID Federation Entity key set
				ECCurve ec = ECCurve.resolve(options);
				EdDSACurve edDSA = EdDSACurve.resolve(options);

				boolean includeEC = ec != null;
				boolean includeEdDSA = edDSA != null;
				boolean includeRSA = options.stream().anyMatch(o -> o instanceof RSAKeyBitSize) || ! includeEC && ! includeEdDSA;

				newJWKSet = JWKsGenerator.Federation.generateAndPrefixNewRotatingKeys(
					jwkSet,
					new OFKeyArgs(
						includeRSA,
						includeRSA ? RSAKeyBitSize.resolveBitSize(options, config.defaultRSAKeySize) : config.defaultRSAKeySize,
						includeEC,
						includeEC ? ec.curve() : null,
						includeEdDSA,
						includeEdDSA ? edDSA.curve() : null
					),
					message -> Loggers.KEY_STORE.info("[KS2003]{} {}", LogUtils.log(tenantCtx), message)
				);
			} else {
				throw new UnknownContextException(ctx);
			}

		} catch (JOSEException e) {
			throw new StoreException("Couldn't generate JWK set for " + ctx.name() + " context: " + e.getMessage(), e);
		}

		// Replace the JWK set in the cache
		try {
			replace(ctx, newJWKSet, new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), enc.encryptJWKSet(newJWKSet)), loaded, tenantCtx);
		} catch (JWKSetLengthExceedsStoreLimitException e) {
			throw e.withProposal(". Consider removing superseded keys (revoked with reason superseded) that are no longer required to verify JWTs and other secured objects");
		}

		// Only the keys added by rotation are returned, as the difference between the old and the
		// new set.
		return JWKSetUtils.difference(jwkSet, newJWKSet);
	}


	@Override
	public void revokeAllAsCompromised(final Context ctx, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException {

		ensureContextIsEnabled(ctx);

		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		TimeStampedJWKSet loaded = loadFromStore(ctx, tenantCtx);

		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}

		JWKSet jwkSet = loaded.jwkSet();

		// Revoke keys
		JWKSet allPreviouslyActiveRevoked = JWKSetUtils.revokeAllActiveAsCompromised(jwkSet, DateUtils.nowWithSecondsPrecision());
		// Encrypt
		EncryptedJWKSet encryptedJWKSet = enc.encryptJWKSet(allPreviouslyActiveRevoked);

		// Remove from cache and store
		jwksMapWorkArounds.clearCacheIfStateless();
		// After removal get() finds no set for the context and may import or generate a new one.
		jwksMap.remove(new ContextKey(ctx, tenantCtx.getTenantID()));
		clearCache(ctx, tenantCtx);
		// Put revoked in history
		storeHistory(ctx, new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), encryptedJWKSet), tenantCtx.getTenantID());

		Loggers.KEY_STORE.info("[KS2005]{} Revoked all keys for {} context as compromised", LogUtils.log(tenantCtx), ctx.name());
	}


	@Override
	public void remove(final Context ctx, final String keyID, final TenantContext tenantCtx)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKIDNotFoundException, JWKNotInRevokedStateException, ConcurrentJWKSetModificationException {

		ensureContextIsEnabled(ctx);

		if (Mode.infer(ctx, TenantConfiguration.from(tenantCtx)).preventsModifications()) {
			throw new StaticJWKSetException(ctx);
		}

		TimeStampedEncryptedJWKSet loaded = loadEncrypted(ctx, tenantCtx.getTenantID());

		if (loaded == null) {
			throw new JWKSetNotPresentException();
		}

		JWKSet jwkSet = enc.decryptJWKSet(loaded.encryptedJWKSet());

		JWK jwk = jwkSet.getKeyByKeyId(keyID);
		if (jwk == null) {
			throw new JWKIDNotFoundException();
		}
		// Only keys already revoked may be removed, so an active signing key can't be deleted this
		// way.
		if (jwk.getKeyRevocation() == null) {
			throw new JWKNotInRevokedStateException();
		}

		// Remove the key
		JWKSet newJWKSet = JWKSetUtils.removeJWKWithID(jwkSet, keyID);

		try {
			replace(ctx, newJWKSet, new TimeStampedEncryptedJWKSet(nowWithSecondPrecision(), enc.encryptJWKSet(newJWKSet)), loaded, tenantCtx);
		} catch (JWKSetLengthExceedsStoreLimitException e) {
			// Shouldn't happen
			Loggers.KEY_STORE.error("[KS2015]{} Unexpected exception, key removal always results in smaller JWK set: {}", LogUtils.log(tenantCtx), e.getMessage());
			throw new StoreException(e.getMessage(), e);
		}

		// getKeyRevocation() is known to be non-null here because of the check above.
		Loggers.KEY_STORE.info("[KS2006]{} Removed {} key with id {} for {} context", LogUtils.log(tenantCtx), jwk.getKeyRevocation().getReason(), jwk.getKeyID(), ctx.name());
	}


	/**
	 * Replaces a time-stamped JWK set in the cache and underlying store.
	 *
	 * @param ctx                      The context of the JWK set. Must not
	 *                                 be {@code null}.
	 * @param newJWKSet                The replacement JWK set (before
	 *                                 encryption). Must not be {@code
	 *                                 null}.
	 * @param newEncryptedJWKSet       The replacement JWK set (after
	 *                                 encryption). Must not be {@code
	 *                                 null}.
	 * @param currentEncryptedJWKSet   The JWK set expected to be currently
	 *                                 stored.
	 * @param tenantCtx                The tenant context. Must not be
	 *                                 {@code null}.
	 *
	 * @throws JWKSetLengthExceedsStoreLimitException If the time-stamped
	 *                                                JWK set size exceeds
	 *                                                the underlying store
	 *                                                limit.
	 * @throws ConcurrentJWKSetModificationException  If the expected JWK
	 *                                                set does not match
	 *                                                the existing one.
	 */
	private void replace(final Context ctx,
			     final JWKSet newJWKSet, final TimeStampedEncryptedJWKSet newEncryptedJWKSet,
			     final TimeStampedEncryptedJWKSet currentEncryptedJWKSet,
			     final TenantContext tenantCtx)
		throws JWKSetLengthExceedsStoreLimitException, ConcurrentJWKSetModificationException {

		// The limit is checked on the string form of the encrypted, time-stamped value, so it
		// bounds what is written to the store, not the plain JWK set; rotation grows the set,
		// which is why rotate() rethrows this with a proposal to remove superseded keys.
		if (newEncryptedJWKSet.toString().length() > 500_000) {
			throw new JWKSetLengthExceedsStoreLimitException(500_000);
		}

		jwksMapWorkArounds.clearCacheIfStateless();
		// Conditional replace: succeeds only if the stored value still equals the one read at the
		// start of rotate() or remove(), so a concurrent change by another node or thread fails
		// with ConcurrentJWKSetModificationException instead of being silently overwritten.
		boolean replaced = jwksMap.replace(new ContextKey(ctx, tenantCtx.getTenantID()), currentEncryptedJWKSet, newEncryptedJWKSet);

		// On failure neither the short cache nor the history is touched, so a lost race leaves no
		// trace of the discarded JWK set.
		if (! replaced) {
			throw new ConcurrentJWKSetModificationException();
		}

		// Cache
		cache(ctx, newJWKSet, tenantCtx);

		// Store in history
		storeHistory(ctx, newEncryptedJWKSet, tenantCtx.getTenantID());
	}


	@Override
	public void getHistory(final Context ctx,
			       final BiConsumer<TimeStampedContext, JWKSet> biConsumer,
			       final TenantContext tenantCtx) {

		ensureContextIsEnabled(ctx);

		jwksMapWorkArounds.clearCacheIfStateless();

		// The whole history map is scanned and filtered by context and tenant, so the cost grows
		// with all tenants' history; entries reach the consumer in the map's iteration order, not
		// sorted by time.
		jwksHistoryMap.forEach((key, encryptedJWKSet) -> {

			if (ctx == key.key().ctx() &&
				Objects.equals(tenantCtx.getTenantID(), key.key().tenantID())) {

				biConsumer.accept(
					new TimeStampedContext(key.ts(), key.key().ctx()),
					enc.decryptJWKSet(encryptedJWKSet)
				);
			}
		});
	}
}
