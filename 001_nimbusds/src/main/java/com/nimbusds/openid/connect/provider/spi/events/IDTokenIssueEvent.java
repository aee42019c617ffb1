package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.EventObject;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ID token issue event.
 */
@Immutable
public class IDTokenIssueEvent extends EventObject {


	/**
	 * The claims of the issued ID token.
	 */
	private final JWTClaimsSet jwtClaimsSet;


	/**
	 * The local subject of the ID token.
	 */
	private final @Nullable Subject localSubject;


	/**
	 * Creates a new ID token issue event.
	 *
	 * @param source       The source of the event. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The claims of the issued ID token. Must not be
	 *                     {@code null}.
	 * @param localSubject The local subject of the ID token, which
	 *                     differs from the {@code sub} claim for
	 *                     pairwise subjects, {@code null} if not
	 *                     specified.
	 */
	public IDTokenIssueEvent(final Object source,
				 final JWTClaimsSet jwtClaimsSet,
				 final @Nullable Subject localSubject) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		// Fails at construction, so listeners never get an event without claims.
		this.jwtClaimsSet = Objects.requireNonNull(jwtClaimsSet);
		// May be null. For pairwise subjects it differs from the sub claim, so listeners must not
		// take one for the other.
		this.localSubject = localSubject;
	}


	/**
	 * Returns the claims of the issued ID token.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet() {
		return jwtClaimsSet;
	}


	/**
	 * Returns the local subject of the ID token.
	 *
	 * @return The local subject, {@code null} if not specified.
	 */
	public @Nullable Subject getLocalSubject() {
		return localSubject;
	}
}
