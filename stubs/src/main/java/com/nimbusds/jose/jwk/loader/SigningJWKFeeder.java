/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk.loader;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.nimbusds.jose.jwk.JWK;

import net.jcip.annotations.ThreadSafe;


/**
 * Feeder of the signing JWK from a list of rotated keys of the same kind.
 * The first key of the list, the latest one put in the JWK set by key
 * rotation, is the one that signs; the others remain for verification.
 *
 * @param <T> The JWK type.
 */
@ThreadSafe
public class SigningJWKFeeder<T extends JWK> {


	/**
	 * The rotated keys, the current one first.
	 */
	private final List<T> jwks;


	/**
	 * Creates a new signing JWK feeder.
	 *
	 * @param jwks The rotated keys, the current one first. Must not be
	 *             empty.
	 */
	public SigningJWKFeeder(final List<T> jwks) {
		if (jwks == null || jwks.isEmpty()) {
			throw new IllegalArgumentException("The JWK list must not be empty");
		}
		this.jwks = Collections.unmodifiableList(new ArrayList<>(jwks));
	}


	/**
	 * Gets the JWK to sign with.
	 *
	 * @return The signing JWK.
	 */
	public T getJWK() {
		return jwks.get(0);
	}
}
