package com.nimbusds.openid.connect.provider.authz.session;


import com.nimbusds.common.id.SID;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Store of the pending authorisation sessions, waiting for the subject to
 * be authenticated or to consent.
 */
public interface AuthorizationSessionStore {
	
	
	/**
	 * Initialises the store.
	 */
	void init();
	
	
	/**
	 * Stores an authentication session.
	 *
	 * @param sid                   The authorisation session ID.
	 * @param authenticationSession The session.
	 * @param lifetime              The session lifetime.
	 */
	void putAuthenticationSession(final SID sid, final AuthenticationSession authenticationSession, final Duration lifetime);
	
	
	/**
	 * Gets an authentication session.
	 *
	 * @param sid The authorisation session ID.
	 *
	 * @return The session, {@code null} if not found or expired.
	 */
	@Nullable AuthenticationSession getAuthenticationSession(final SID sid);
	
	
	/**
	 * Removes an authentication session.
	 *
	 * @param sid The authorisation session ID.
	 *
	 * @return The removed session, {@code null} if not found.
	 */
	@Nullable AuthenticationSession removeAuthenticationSession(final SID sid);
	
	
	/**
	 * Stores a consent session.
	 *
	 * @param sid            The authorisation session ID.
	 * @param consentSession The session.
	 * @param lifetime       The session lifetime.
	 */
	void putConsentSession(final SID sid, final ConsentSession consentSession, final Duration lifetime);
	
	
	/**
	 * Gets a consent session.
	 *
	 * @param sid The authorisation session ID.
	 *
	 * @return The session, {@code null} if not found or expired.
	 */
	@Nullable ConsentSession getConsentSession(final SID sid);
	
	
	/**
	 * Removes a consent session.
	 *
	 * @param sid The authorisation session ID.
	 *
	 * @return The removed session, {@code null} if not found.
	 */
	@Nullable ConsentSession removeConsentSession(final SID sid);
}
