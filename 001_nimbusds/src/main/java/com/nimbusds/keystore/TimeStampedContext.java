package com.nimbusds.keystore;

import java.time.Instant;
import java.util.Objects;

/**
 * Timestamped context.
 *
 * @param ts  The timestamp. Must not be {@code null}.
 * @param ctx The context. Must not be {@code null}.
 */
public record TimeStampedContext(Instant ts, Context ctx) {


	/**
	 * Creates a new timestamped context.
	 *
	 * @param ts  The timestamp. Must not be {@code null}.
	 * @param ctx The context. Must not be {@code null}.
	 */
	public TimeStampedContext {
		// Both components are checked eagerly so that a null fails at construction and not later
		// where it is used.
		Objects.requireNonNull(ts);
		Objects.requireNonNull(ctx);
	}
}
