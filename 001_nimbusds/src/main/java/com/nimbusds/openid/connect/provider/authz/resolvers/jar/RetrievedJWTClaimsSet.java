package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Retrieved JWT claims set and its origin.
 */
@Immutable
final class RetrievedJWTClaimsSet {
	
	
	/**
	 * Origin enumeration.
	 */
	enum Origin {
		
		
		/**
		 * The request object was passed by value (inline) via the
		 * {@code request} parameter.
		 */
		INLINE,
		
		
		/**
		 * The request object was passed by reference (URL) via the
		 * {@code request_uri} parameter.
		 */
		URL,
		
		
		/**
		 * The request object was passed by reference via the
		 * {@code request_uri} parameter and retrieved from the
		 * JWT claims cache.
		 */
		CACHE
	}
	
	
	/**
	 * The JWT claims set.
	 */
	private final JWTClaimsSet jwtClaimsSet;
	
	
	/**
	 * The origin of the JWT claims set.
	 */
	private final Origin origin;
	
	
	/**
	 * Creates a new retrieved JWT claims set.
	 *
	 * @param jwtClaimsSet The JWT claims set. Must not be {@code null}.
	 * @param origin       The origin of the JWT claims set. Must not be
	 *                     {@code null}.
	 */
	public RetrievedJWTClaimsSet(final JWTClaimsSet jwtClaimsSet, final Origin origin) {
		
		// Both fields are required, so getters never return null.
		this.jwtClaimsSet = Objects.requireNonNull(jwtClaimsSet);
		this.origin = Objects.requireNonNull(origin);
	}
	
	
	/**
	 * Returns the JWT claims set.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet getJWTClaimsSet() {
		return jwtClaimsSet;
	}
	
	
	/**
	 * Returns the origin of the JWT claims set.
	 *
	 * @return The origin of the JWT claims set.
	 */
	public Origin getOrigin() {
		return origin;
	}
}
