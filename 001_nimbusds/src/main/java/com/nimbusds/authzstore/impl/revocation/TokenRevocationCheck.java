package com.nimbusds.authzstore.impl.revocation;


import java.time.Instant;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * The result of a check whether a token issued at a given time has been
 * revoked, by the revocation of the authorisation of its subject and
 * client.
 */
@Immutable
public final class TokenRevocationCheck {


	/**
	 * The time of the last revocation, {@code null} if none.
	 */
	private final @Nullable Instant revocationTime;


	/**
	 * The token issue time.
	 */
	private final Instant issueTime;


	/**
	 * Creates a new token revocation check result.
	 *
	 * @param revocationTime The time the authorisation was last revoked,
	 *                       {@code null} if never.
	 * @param issueTime      The issue time of the checked token. Must
	 *                       not be {@code null}.
	 */
	public TokenRevocationCheck(final @Nullable Instant revocationTime, final Instant issueTime) {
		this.revocationTime = revocationTime;
		this.issueTime = issueTime;
	}


	/**
	 * Returns {@code true} if the check failed, that is the token was
	 * issued before (or in the same second as) a revocation.
	 *
	 * @return {@code true} if revoked, {@code false} if not.
	 */
	public boolean failed() {

		// Without a recorded revocation no token fails, whatever its issue time. Otherwise both
		// instants are cut to whole seconds: an issue time of 100.9 s and a revocation at 100.2 s
		// both become second 100, so the check fails, while an issue time of 101.0 s passes.
		if (revocationTime == null) {
			return false;
		}

		// Token issue times have a precision of seconds, so a token
		// issued in the second of the revocation counts as revoked
		return issueTime.getEpochSecond() <= revocationTime.getEpochSecond();
	}


	/**
	 * Returns the time of the last revocation.
	 *
	 * @return The revocation time, {@code null} if none.
	 */
	public @Nullable Instant getRevocationTime() {
		return revocationTime;
	}
}
