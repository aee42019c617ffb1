package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;

import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client secret with an optional previous secret that was replaced at a
 * rollover. The value, expiration date and SHA-256 hash are those of the
 * current secret. A client may authenticate with the current or the
 * previous secret, so that it can switch to a refreshed secret without an
 * outage. Only one previous secret is carried.
 */
@Immutable
public final class SecretWithRollover extends Secret {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The current secret.
	 */
	private final Secret current;
	
	
	/**
	 * The previous secret, {@code null} if none.
	 */
	private final @Nullable Secret previous;
	
	
	/**
	 * The rollover date, {@code null} if none.
	 */
	private final @Nullable Instant rolloverDate;
	
	
	/**
	 * Creates a new secret with no previous secret.
	 *
	 * @param current The current secret. Must not be {@code null}.
	 */
	public SecretWithRollover(final Secret current) {
		this(current, null, null);
	}
	
	
	/**
	 * Creates a new secret with an optional previous secret.
	 *
	 * @param current      The current secret. Must not be {@code null}.
	 * @param previous     The previous secret, {@code null} if none. If
	 *                     itself a secret with rollover only its current
	 *                     secret is kept.
	 * @param rolloverDate The date of the rollover, {@code null} if
	 *                     none.
	 */
	public SecretWithRollover(final Secret current, final @Nullable Secret previous, final @Nullable Instant rolloverDate) {
		// A null current secret fails here, before any field is assigned. The superclass receives
		// the current value and expiry, which the overrides below also return.
		super(Objects.requireNonNull(current).getValue(), current.getExpirationDate());
		// Unwrapping keeps nesting to one level. A SecretWithRollover never holds another
		// SecretWithRollover as its current or previous secret.
		this.current = current instanceof SecretWithRollover ? ((SecretWithRollover) current).getCurrent() : current;
		this.previous = previous instanceof SecretWithRollover ? ((SecretWithRollover) previous).getCurrent() : previous;
		// The rollover date is dropped when there is no previous secret. This makes
		// getRolloverDate() null exactly when hasPrevious() is false.
		this.rolloverDate = this.previous != null ? rolloverDate : null;
	}
	
	
	/**
	 * Returns the current secret.
	 *
	 * @return The current secret.
	 */
	public Secret getCurrent() {
		return current;
	}
	
	
	/**
	 * Returns the previous secret.
	 *
	 * @return The previous secret, {@code null} if none.
	 */
	public @Nullable Secret getPrevious() {
		return previous;
	}
	
	
	/**
	 * Returns {@code true} if a previous secret is present.
	 *
	 * @return {@code true} if a previous secret is present.
	 */
	public boolean hasPrevious() {
		return previous != null;
	}
	
	
	/**
	 * Returns the date of the rollover.
	 *
	 * @return The rollover date, {@code null} if no previous secret.
	 */
	public @Nullable Instant getRolloverDate() {
		return rolloverDate;
	}
	
	
	/**
	 * Rolls over to the specified new secret, the current secret becomes
	 * the previous one and any older previous secret is dropped.
	 *
	 * @param newSecret The new secret. Must not be {@code null}.
	 * @param now       The rollover date. Must not be {@code null}.
	 *
	 * @return The new secret with rollover.
	 */
	public SecretWithRollover rollover(final Secret newSecret, final Instant now) {
		// Only the current secret is passed on, so any older previous secret is discarded. For
		// example, after rolling A to B and then B to C, the current secret is C, the previous is
		// B, and A is gone.
		return new SecretWithRollover(newSecret, current, now);
	}
	
	
	@Override
	public String getValue() {
		return current.getValue();
	}
	
	
	@Override
	public byte[] getValueBytes() {
		return current.getValueBytes();
	}
	
	
	@Override
	public byte[] getSHA256() {
		return current.getSHA256();
	}
	
	
	@Override
	public Date getExpirationDate() {
		return current.getExpirationDate();
	}
	
	
	@Override
	public boolean expired() {
		return current.expired();
	}
	
	
	/**
	 * Compares the SHA-256 hash of the specified secret with the current
	 * and, if present and not expired, the previous secret.
	 *
	 * @param other The other secret, {@code null} if none.
	 *
	 * @return {@code true} if the other secret matches the current or
	 *         the previous secret.
	 */
	@Override
	public boolean equalsSHA256Based(final Secret other) {
		
		// Null never matches.
		if (other == null) {
			return false;
		}
		
		// The current secret is compared without an expiry check in this method.
		if (current.equalsSHA256Based(other)) {
			return true;
		}
		
		// A previous secret is accepted only until it expires. After that, only the current secret
		// matches.
		return previous != null && ! previous.expired() && previous.equalsSHA256Based(other);
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// A plain Secret with the same value is not equal to this. Equality also requires the same
		// previous secret and rollover date.
		if (! (o instanceof SecretWithRollover)) return false;
		SecretWithRollover that = (SecretWithRollover) o;
		return current.equals(that.current) &&
			Objects.equals(previous, that.previous) &&
			Objects.equals(rolloverDate, that.rolloverDate);
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(current, previous, rolloverDate);
	}
}
