package com.nimbusds.authzstore.codecs;


import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * A claim to feed into self-contained (JWT-encoded) access tokens, named in
 * the claims of an authorisation with an {@code access_token:} tag, e.g.
 * {@code access_token:email}. Its value is obtained from the claims source
 * when the access token is encoded.
 */
@Immutable
public final class AccessTokenFedClaim {


	/**
	 * The tag prefix.
	 */
	public static final String PREFIX = "access_token:";


	/**
	 * The bare claim name.
	 */
	private final String name;


	/**
	 * Creates a new access token fed claim.
	 *
	 * @param name The bare claim name, with an optional language tag.
	 *             Must not be {@code null}.
	 */
	public AccessTokenFedClaim(final String name) {
		// The name is kept as given: no trimming and no check of the language tag.
		this.name = Objects.requireNonNull(name);
	}


	/**
	 * Returns the bare claim name.
	 *
	 * @return The claim name, with an optional language tag.
	 */
	public String getName() {
		return name;
	}


	/**
	 * Returns the tagged claim name.
	 *
	 * @return The claim name with the {@code access_token:} prefix.
	 */
	@Override
	public String toString() {
		// Restores the tagged form, so parse(toString()) gives back the same bare name.
		return PREFIX + name;
	}


	/**
	 * Parses an access token fed claim from the specified claim name.
	 *
	 * @param claimName The claim name, {@code null} if none.
	 *
	 * @return The access token fed claim, {@code null} if the name isn't
	 *         tagged with {@code access_token:} or has nothing after the
	 *         tag.
	 */
	public static @Nullable AccessTokenFedClaim parse(final @Nullable String claimName) {

		// A bare "access_token:" names nothing and counts as untagged. For example,
		// "access_token:email" gives "email", while "email" and "access_token:" give null.
		if (claimName == null || ! claimName.startsWith(PREFIX) || claimName.length() == PREFIX.length()) {
			return null;
		}

		return new AccessTokenFedClaim(claimName.substring(PREFIX.length()));
	}
}
