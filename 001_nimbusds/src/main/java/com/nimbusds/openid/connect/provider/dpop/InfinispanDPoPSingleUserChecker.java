package com.nimbusds.openid.connect.provider.dpop;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.util.singleuse.AlreadyUsedException;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.eviction.EvictionStrategy;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan-based {@link DPoPProofUse} single-use checker.
 */
@ThreadSafe
public class InfinispanDPoPSingleUserChecker implements SingleUseChecker<DPoPProofUse> {


	/**
	 * The Infinispan cache name.
	 */
	public static final String CACHE_NAME = "op.dPoPJTICache";


	/**
	 * The JTI cache, composed key -> timestamp, in milliseconds since
	 * the epoch.
	 */
	private final Cache<String , Long> cachedJTIs;


	/**
	 * Creates a new Infinispan-based {@link DPoPProofUse} single-use
	 * checker. Registers a default configuration for the Infinispan
	 * cache.
	 *
	 * @param ecm The embedded cache manager. Must not be {@code null}.
	 */
	public InfinispanDPoPSingleUserChecker(final EmbeddedCacheManager ecm) {

		// Only a memory bound is set here; entry lifetimes are set on each put from the proof's
		// max age.
		ConfigurationBuilder builder = new ConfigurationBuilder();

		// Beyond 100,000 entries, entries are evicted, and an evicted JTI can then be accepted
		// again before its max age has passed.
		builder.memory().whenFull(EvictionStrategy.REMOVE).maxCount(100_000L);

		// Define the JTI cache configuration
		ecm.defineConfiguration(CACHE_NAME, builder.build());

		// The configuration must be defined before getCache so that the cache is created with the
		// size limit.
		cachedJTIs = ecm.getCache(CACHE_NAME);

		// Publish the number of cached JTIs
		MonitorRegistries.register("dPoP.numCachedJTIs", (Gauge<Integer>) cachedJTIs::size);
	}


	/**
	 * Composes a unique cache key for the DPoP proof:
	 *
	 * <ul>
	 *     <li>Issuer value, i.e. the (tenant-aware) client ID.</li>
	 *     <li>JTI value hash, using SHA-256 and base64url
	 *         encoding.</li>
	 * </ul>
	 *
	 * <p>Example value: {@code clienta:rkAP4NIfvMKnDfKYQpl57fMWjW2b2Thx2UGZvRsp-eA}
	 *
	 * @param dPoPProofUse The DPoP proof use instance. Must not be
	 *                     {@code null}.
	 *
	 * @return The composed cache key.
	 */
	static String composeKey(final DPoPProofUse dPoPProofUse) {

		// Replay cache key
		return dPoPProofUse.getIssuer().getValue() + ":" + computeSHA256(dPoPProofUse.getJWTID());
	}


	/**
	 * Computes a SHA-256 value of the specified JTI.
	 *
	 * @param jti The JTI. Must not be {@code null}.
	 *
	 * @return The SHA-256 value of the JTI, base64url encoded.
	 */
	static Base64URL computeSHA256(final JWTID jti) {

		// Hashing gives a fixed-length key whatever the length of the JTI, and the client prefix
		// scopes JTIs to each issuer.
		byte[] hash;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			hash = md.digest(jti.getValue().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to provide SHA-256, so this branch is not expected to be
			// reached.
			throw new RuntimeException(e.getMessage(), e);
		}

		return Base64URL.encode(hash);
	}


	/**
	 * putIfAbsent checks and stores the key in one atomic step, so of two concurrent uses of the
	 * same JTI only one succeeds. The entry expires after the proof's max age in seconds.
	 */
	@Override
	public void markAsUsed(final DPoPProofUse dPoPProofUse)
		throws AlreadyUsedException {

		// Replay cache timestamp
		long nowMS = new Date().getTime();

		// Store in cachedJTIs
		if (cachedJTIs.putIfAbsent(composeKey(dPoPProofUse), nowMS, dPoPProofUse.getMaxAge(), TimeUnit.SECONDS) != null) {
			// already used
			throw new AlreadyUsedException("Detected jti replay");
		}
	}


	/**
	 * Returns the number of cached entries for all issuers.
	 *
	 * @return Number of cached entries for all issuers.
	 */
	int getNumCachedEntries() {

		// With the cache's size() this count may be approximate in a clustered cache.
		return cachedJTIs.size();
	}
}
