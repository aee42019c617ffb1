package com.nimbusds.authzstore.expended;


import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;


/**
 * Registry of expended (used up) tokens, such as single-use access tokens
 * and client assertion JWT IDs, backed by an Infinispan cache. Each entry
 * is kept until the expiration time of its token, after which the token
 * can't be presented anyway.
 */
@ThreadSafe
public class ExpendedTokenRegistry {


	/**
	 * The cache of expended tokens: composed key to expiration time in
	 * milliseconds since the epoch.
	 */
	private final Cache<String,Long> cache;


	/**
	 * Creates a new expended token registry.
	 *
	 * @param cache The Infinispan cache. Must not be {@code null}.
	 */
	public ExpendedTokenRegistry(final Cache<String,Long> cache) {
		this.cache = Objects.requireNonNull(cache);
	}


	/**
	 * Composes the cache key.
	 */
	private static String composeKey(final ExpendedTokenKey key, final ExpendedTokenType type, final @Nullable TID tenantID) {
		// The key has the form "TYPE|tenant|hash", e.g. "ACCESS_TOKEN||" followed by the hash when
		// there is no tenant. The type and tenant keep identical hashes of different kinds or
		// tenants apart.
		return type.name() + "|" + (tenantID != null ? tenantID.getValue() : "") + "|" + key.getValue();
	}


	/**
	 * Checks if the specified token is expended.
	 *
	 * @param key      The token key. Must not be {@code null}.
	 * @param type     The token type. Must not be {@code null}.
	 * @param now      The reference time, {@code null} for the current
	 *                 time.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return {@code true} if the token is expended and its expiration
	 *         time not reached, else {@code false}.
	 */
	public boolean isExpended(final ExpendedTokenKey key,
				  final ExpendedTokenType type,
				  final @Nullable Instant now,
				  final @Nullable TID tenantID) {

		Long exp = cache.get(composeKey(key, type, tenantID));

		if (exp == null) {
			return false;
		}

		long refTime = now != null ? now.toEpochMilli() : System.currentTimeMillis();
		// The stored time is compared as well as the cache expiry, so a given reference time is
		// honoured. An exp equal to the reference time counts as not expended.
		return exp > refTime;
	}


	/**
	 * Marks the specified token as expended until its expiration time.
	 * Nothing is recorded for a token already expired.
	 *
	 * @param key      The token key. Must not be {@code null}.
	 * @param type     The token type. Must not be {@code null}.
	 * @param exp      The token expiration time. Must not be
	 *                 {@code null}.
	 * @param now      The reference time, {@code null} for the current
	 *                 time.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public void put(final ExpendedTokenKey key,
			final ExpendedTokenType type,
			final Instant exp,
			final @Nullable Instant now,
			final @Nullable TID tenantID) {

		long refTime = now != null ? now.toEpochMilli() : System.currentTimeMillis();
		long lifespan = exp.toEpochMilli() - refTime;

		// A token already at or past its expiration gets no entry. That avoids a zero or negative
		// cache lifespan.
		if (lifespan <= 0) {
			return;
		}

		// The value and the lifespan both end at exp. For example, exp 10 000 ms after the
		// reference time gives a 10 000 ms lifespan.
		cache.put(composeKey(key, type, tenantID), exp.toEpochMilli(), lifespan, TimeUnit.MILLISECONDS);
	}


	/**
	 * Checks if the specified token is expended and, if not, marks it as
	 * expended until its expiration time, in one step, so that of two
	 * concurrent calls for the same token only one succeeds.
	 *
	 * @param key      The token key. Must not be {@code null}.
	 * @param type     The token type. Must not be {@code null}.
	 * @param exp      The token expiration time. Must not be
	 *                 {@code null}.
	 * @param now      The reference time, {@code null} for the current
	 *                 time.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return {@code true} if the token wasn't expended, {@code false}
	 *         if it was already.
	 */
	public synchronized boolean expend(final ExpendedTokenKey key,
					   final ExpendedTokenType type,
					   final Instant exp,
					   final @Nullable Instant now,
					   final @Nullable TID tenantID) {

		// The check and the put are two cache operations. The method lock makes them one step for
		// callers of this registry instance.
		if (isExpended(key, type, now, tenantID)) {
			return false;
		}
		// When exp is already past, put records nothing, yet the call still returns true.
		put(key, type, exp, now, tenantID);
		return true;
	}
}
