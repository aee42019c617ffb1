package com.nimbusds.keystore.impl;

import com.nimbusds.jose.jwk.JWKSet;

import java.time.Instant;
import java.util.Objects;

/**
 * Timestamped JWK set.
 *
 * @param ts     The timestamp. Must not be {@code null}.
 * @param jwkSet The JWK set. Must not be {@code null}.
 */
public record TimeStampedJWKSet(Instant ts, JWKSet jwkSet) {


	/**
	 * Creates a new timestamped JWK set.
	 *
	 * @param ts     The timestamp. Must not be {@code null}.
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 */
	public TimeStampedJWKSet {

		// Both members are required, and neither may be null.
		Objects.requireNonNull(ts);
		Objects.requireNonNull(jwkSet);
	}
}
