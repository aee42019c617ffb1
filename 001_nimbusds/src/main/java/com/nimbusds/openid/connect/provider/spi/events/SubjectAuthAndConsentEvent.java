package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Event of a subject (end-user) authentication and consent, at the end of
 * an authorisation.
 */
public class SubjectAuthAndConsentEvent extends EventObject {


	/**
	 * The subject.
	 */
	private final Subject subject;


	/**
	 * The client ID.
	 */
	private final ClientID clientID;


	/**
	 * The claims set of the issued ID token, {@code null} if none.
	 */
	private final @Nullable IDTokenClaimsSet idTokenClaimsSet;


	/**
	 * The consented scope, {@code null} if none.
	 */
	private final @Nullable Scope scope;


	/**
	 * The consented claim names, {@code null} if none.
	 */
	private final @Nullable Set<String> claims;


	/**
	 * The authorisation data, {@code null} if none.
	 */
	private final @Nullable JSONObject authzData;


	/**
	 * The subject session, {@code null} if not specified.
	 */
	private final @Nullable SubjectSession subjectSession;


	/**
	 * Creates a new subject authentication and consent event.
	 *
	 * @param source           The source of the event. Must not be
	 *                         {@code null}.
	 * @param subject          The subject. Must not be {@code null}.
	 * @param clientID         The client ID. Must not be {@code null}.
	 * @param idTokenClaimsSet The claims set of the issued ID token,
	 *                         {@code null} if none.
	 * @param scope            The consented scope, {@code null} if none.
	 * @param claims           The consented claim names, {@code null}
	 *                         if none.
	 * @param authzData        The authorisation data, {@code null} if
	 *                         none.
	 * @param subjectSession   The subject session, {@code null} if not
	 *                         specified.
	 */
	public SubjectAuthAndConsentEvent(final Object source,
					  final Subject subject,
					  final ClientID clientID,
					  final @Nullable IDTokenClaimsSet idTokenClaimsSet,
					  final @Nullable Scope scope,
					  final @Nullable Set<String> claims,
					  final @Nullable JSONObject authzData,
					  final @Nullable SubjectSession subjectSession) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		// Subject and client ID are the only required members and fail at construction. All the
		// others may be null.
		this.subject = Objects.requireNonNull(subject);
		this.clientID = Objects.requireNonNull(clientID);
		// The optional members are stored as given, not copied. The claims set and authorisation
		// data stay shared with the caller, so later changes show through the getters. For this
		// reason the class is not marked immutable.
		this.idTokenClaimsSet = idTokenClaimsSet;
		this.scope = scope;
		this.claims = claims;
		this.authzData = authzData;
		this.subjectSession = subjectSession;
	}


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the claims set of the issued ID token.
	 *
	 * @return The ID token claims set, {@code null} if none.
	 */
	public @Nullable IDTokenClaimsSet getIDTokenClaimsSet() {
		return idTokenClaimsSet;
	}


	/**
	 * Returns the consented scope.
	 *
	 * @return The scope, {@code null} if none.
	 */
	public @Nullable Scope getScope() {
		return scope;
	}


	/**
	 * Returns the consented claim names.
	 *
	 * @return The claim names, {@code null} if none.
	 */
	public @Nullable Set<String> getClaims() {
		// Returns the stored set itself; changes made by a listener are seen by every other holder
		// of it.
		return claims;
	}


	/**
	 * Returns the authorisation data.
	 *
	 * @return The data, {@code null} if none.
	 */
	public @Nullable JSONObject getAuthorizationData() {
		// Returns the stored object itself, not a copy.
		return authzData;
	}


	/**
	 * Returns the subject session.
	 *
	 * @return The subject session, {@code null} if not specified.
	 */
	public @Nullable SubjectSession getSubjectSession() {
		return subjectSession;
	}
}
