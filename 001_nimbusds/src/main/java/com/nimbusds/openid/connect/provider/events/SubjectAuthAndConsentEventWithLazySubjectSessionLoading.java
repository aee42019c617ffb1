/*
 * Carries a subject authentication and consent event while postponing retrieval of the subject
 * session until a listener asks for it. The constructor gives the superclass no session and keeps
 * a supplier instead, and the overridden getter calls that supplier.
 */
package com.nimbusds.openid.connect.provider.events;

import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.SPIConverters;
import com.nimbusds.openid.connect.provider.spi.events.SubjectAuthAndConsentEvent;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

public class SubjectAuthAndConsentEventWithLazySubjectSessionLoading extends SubjectAuthAndConsentEvent {

	private final Supplier<SubjectSession> subjectSessionSupplier;

	public SubjectAuthAndConsentEventWithLazySubjectSessionLoading(
		final Object source,
		final Subject subject,
		final ClientID clientID,
		final @Nullable IDTokenClaimsSet idTokenClaimsSet,
		final @Nullable Scope scope,
		final @Nullable Set<String> claims,
		final @Nullable JSONObject authzData,
		final Supplier<SubjectSession> subjectSessionSupplier) {
		// The session slot is passed as null because the overridden getSubjectSession supplies it.
		super(source, subject, clientID, idTokenClaimsSet, scope, claims, authzData, null);

		// A null supplier fails here at construction, not later when a listener reads the session.
		this.subjectSessionSupplier = Objects.requireNonNull(subjectSessionSupplier);
	}

	@Override
	public com.nimbusds.openid.connect.provider.spi.internal.sessionstore.@Nullable SubjectSession getSubjectSession() {

		// The result is not cached, so every call runs the supplier again.
		SubjectSession subjectSessionToReturn = subjectSessionSupplier.get();

		if (subjectSessionToReturn == null) {
			// A supplier that yields null means there is no session, and this is reported as null.
			return null;
		}

		return SPIConverters.toSPISubjectSession(subjectSessionToReturn);
	}

}
