package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of the subject session events.
 */
@Immutable
public abstract class SubjectSessionEvent {


	/**
	 * The key of the session ID (SID).
	 */
	private final Base64URL sidKey;


	/**
	 * The session, {@code null} if not available.
	 */
	private final @Nullable SubjectSession session;


	/**
	 * The tenant ID, {@code null} if none.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new subject session event.
	 *
	 * @param sidKey   The key of the session ID (SID). Must not be
	 *                 {@code null}.
	 * @param session  The session, {@code null} if not available.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	protected SubjectSessionEvent(final Base64URL sidKey,
				      final @Nullable SubjectSession session,
				      final @Nullable TID tenantID) {
		// A missing SID key fails here with a NullPointerException, so listeners can rely on
		// getSIDKey() never returning null.
		this.sidKey = Objects.requireNonNull(sidKey);
		// Null is kept as given; listeners must check getSession() before using it.
		this.session = session;
		this.tenantID = tenantID;
	}


	/**
	 * Returns the key of the session ID (SID).
	 *
	 * @return The SID key.
	 */
	public Base64URL getSIDKey() {
		return sidKey;
	}


	/**
	 * Returns the session.
	 *
	 * @return The session, {@code null} if not available.
	 */
	public @Nullable SubjectSession getSession() {
		return session;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if none.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
}
