package com.nimbusds.openid.connect.provider.reg.util;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.openid.connect.provider.reg.PreferredClientSecret;

import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generator of random client secrets, Base64URL-encoded, with an optional
 * expiration.
 */
@ThreadSafe
public final class ClientSecretGenerator {
	
	
	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * The secret lifetime in hours, zero or negative if the secrets
	 * don't expire.
	 */
	private final long lifetimeHours;
	
	
	/**
	 * Creates a new client secret generator.
	 *
	 * @param lifetimeHours The secret lifetime in hours, zero or
	 *                      negative if the secrets don't expire.
	 */
	public ClientSecretGenerator(final long lifetimeHours) {
		// Not validated: any non-positive value means the secrets never expire.
		this.lifetimeHours = lifetimeHours;
	}
	
	
	/**
	 * Computes the expiration date for a secret issued at the specified
	 * time.
	 *
	 * @param now The issue time. Must not be {@code null}.
	 *
	 * @return The expiration date, {@code null} if the secrets don't
	 *         expire.
	 */
	private @Nullable Date expirationFor(final Date now) {
		// A zero or negative lifetime means no expiration date.
		if (lifetimeHours <= 0) {
			return null;
		}
		// E.g. a 24-hour lifetime puts the expiration 86,400,000 ms after the issue time.
		return new Date(now.getTime() + TimeUnit.HOURS.toMillis(lifetimeHours));
	}
	
	
	/**
	 * Generates a new random secret with at least the specified bit
	 * length of random data.
	 *
	 * @param bitLength The minimum bit length. Must be positive.
	 * @param now       The issue time. Must not be {@code null}.
	 *
	 * @return The secret.
	 */
	public Secret generate(final int bitLength, final Date now) {
		
		// Bits are rounded up to whole bytes, so the secret never has fewer random bits than
		// requested. E.g. 256 bits give 32 bytes and 257 bits give 33.
		byte[] bytes = new byte[(bitLength + 7) / 8];
		SECURE_RANDOM.nextBytes(bytes);
		
		// E.g. 32 random bytes encode to 43 characters.
		return new Secret(Base64URL.encode(bytes).toString(), expirationFor(now));
	}
	
	
	/**
	 * Ensures the specified preferred secret has an expiration, if the
	 * secrets are configured to expire. A preferred secret with an
	 * expiration date already is returned unchanged.
	 *
	 * @param preferredSecret The preferred secret. Must not be
	 *                        {@code null}.
	 * @param now             The issue time. Must not be {@code null}.
	 *
	 * @return The preferred secret with the expiration, if any.
	 */
	public PreferredClientSecret provisionWithExpiration(final PreferredClientSecret preferredSecret, final Date now) {
		
		// An expiration the client already chose is kept, even if it is later than the configured
		// lifetime.
		if (preferredSecret.getExpirationDate() != null) {
			return preferredSecret;
		}
		
		Date exp = expirationFor(now);
		
		// Secrets are configured not to expire, so the preferred secret stays without an
		// expiration.
		if (exp == null) {
			return preferredSecret;
		}
		
		// A new instance carries the same value with the computed expiration. The passed-in secret
		// is not changed.
		return new PreferredClientSecret(preferredSecret.getValue(), exp);
	}
}
