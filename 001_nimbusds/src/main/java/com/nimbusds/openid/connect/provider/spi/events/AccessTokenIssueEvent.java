package com.nimbusds.openid.connect.provider.spi.events;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.EventObject;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Access token issue event.
 */
@Immutable
public class AccessTokenIssueEvent extends EventObject {


	/**
	 * The claims of the issued access token.
	 */
	private final JWTClaimsSet jwtClaimsSet;


	/**
	 * Creates a new access token issue event.
	 *
	 * @param source       The source of the event. Must not be
	 *                     {@code null}.
	 * @param jwtClaimsSet The claims of the issued access token. Must
	 *                     not be {@code null}.
	 */
	public AccessTokenIssueEvent(final Object source, final JWTClaimsSet jwtClaimsSet) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		// Fails at construction, so listeners never get an event without claims.
		this.jwtClaimsSet = Objects.requireNonNull(jwtClaimsSet);
	}


	/**
	 * Returns the claims of the issued access token.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet() {
		return jwtClaimsSet;
	}
}
