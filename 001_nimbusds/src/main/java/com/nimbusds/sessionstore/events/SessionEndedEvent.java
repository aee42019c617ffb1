package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session ended (removed from the store before its expiration)
 * event.
 */
@Immutable
public final class SessionEndedEvent extends SubjectSessionEvent {


	/**
	 * The issuer of the tenant where the session was ended, {@code null}
	 * if not specified.
	 */
	private final @Nullable Issuer issuer;


	/**
	 * Creates a new subject session ended event.
	 *
	 * @param sidKey   The key of the session ID (SID). Must not be
	 *                 {@code null}.
	 * @param session  The ended session, {@code null} if not available.
	 * @param issuer   The issuer of the tenant where the session was
	 *                 ended, {@code null} if not specified.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public SessionEndedEvent(final Base64URL sidKey,
				 final @Nullable SubjectSession session,
				 final @Nullable Issuer issuer,
				 final @Nullable TID tenantID) {
		// The session may be null when it was no longer available at removal. Only the SID key is
		// required.
		super(sidKey, session, tenantID);
		// May be an alias of the tenant's issuer if the tenant was resolved by one, so it
		// shouldn't be compared as the canonical issuer.
		this.issuer = issuer;
	}


	/**
	 * Returns the issuer of the tenant where the session was ended, an
	 * issuer alias if the tenant was resolved by one.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	public @Nullable Issuer getIssuer() {
		return issuer;
	}
}
