package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session expired (maximum lifetime or maximum idle time reached)
 * event.
 */
@Immutable
public final class SessionExpiredEvent extends SubjectSessionEvent {


	/**
	 * Creates a new subject session expired event.
	 *
	 * @param sidKey   The key of the session ID (SID). Must not be
	 *                 {@code null}.
	 * @param session  The expired session, {@code null} if not
	 *                 available.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public SessionExpiredEvent(final Base64URL sidKey,
				   final @Nullable SubjectSession session,
				   final @Nullable TID tenantID) {
		// The session may be null, for example when the Infinispan expiration reports an entry
		// without its value; the SID key and tenant ID are always present.
		super(sidKey, session, tenantID);
	}
}
