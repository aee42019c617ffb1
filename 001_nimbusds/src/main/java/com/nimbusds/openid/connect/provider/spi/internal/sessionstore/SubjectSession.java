package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.time.Instant;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject (end-user) session, as exposed to pluggable services.
 */
public interface SubjectSession {


	/**
	 * Returns the session subject.
	 *
	 * @return The subject.
	 */
	Subject getSubject();


	/**
	 * Returns the authentication of the subject.
	 *
	 * @return The subject authentication.
	 */
	SubjectAuthentication getSubjectAuthentication();


	/**
	 * Returns the session context.
	 *
	 * @return The session context.
	 */
	SessionContext getContext();


	/**
	 * Returns the session creation time.
	 *
	 * @return The creation time.
	 */
	Instant getCreationTime();


	/**
	 * Returns the maximum session lifetime.
	 *
	 * @return The maximum lifetime, as set for the session.
	 */
	long getMaxLifetime();


	/**
	 * Returns the lifetime of the subject authentication.
	 *
	 * @return The authentication lifetime, as set for the session.
	 */
	long getAuthLifetime();


	/**
	 * Returns the maximum session idle time.
	 *
	 * @return The maximum idle time, as set for the session.
	 */
	long getMaxIdleTime();


	/**
	 * Returns the relying parties (clients) that the subject has logged
	 * into during the session.
	 *
	 * @return The client IDs of the relying parties.
	 */
	Set<ClientID> getRelyingParties();


	/**
	 * Returns the claims about the subject stored with the session.
	 *
	 * @return The claims, {@code null} if none.
	 */
	@Nullable JSONObject getClaims();


	/**
	 * Returns the additional data stored with the session.
	 *
	 * @return The data, {@code null} if none.
	 */
	@Nullable JSONObject getData();
}
