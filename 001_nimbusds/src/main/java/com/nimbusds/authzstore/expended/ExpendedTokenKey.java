package com.nimbusds.authzstore.expended;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import net.jcip.annotations.Immutable;


/**
 * Key of an expended token: the BASE64URL-encoded SHA-256 hash of the
 * token, so that no token value is kept in the registry.
 */
@Immutable
public final class ExpendedTokenKey {


	/**
	 * The key value.
	 */
	private final String value;


	/**
	 * Creates a new expended token key.
	 *
	 * @param value The key value. Must not be {@code null}.
	 */
	private ExpendedTokenKey(final String value) {
		// The constructor is private: keys come only from the hashing factory methods, so the
		// value is always a hash.
		this.value = Objects.requireNonNull(value);
	}


	/**
	 * Returns the key value.
	 *
	 * @return The key value.
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Creates a key for the specified access token.
	 *
	 * @param token The access token. Must not be {@code null}.
	 *
	 * @return The key.
	 */
	public static ExpendedTokenKey ofAccessToken(final AccessToken token) {
		// The same token value always gives the same key, so the registry can find a token it has
		// seen before without storing it.
		return new ExpendedTokenKey(sha256(token.getValue()));
	}


	/**
	 * Creates a key for the specified client assertion JWT, from its
	 * JWT ID and issuer (client ID).
	 *
	 * @param jti    The JWT ID. Must not be {@code null}.
	 * @param issuer The issuer (client ID). Must not be {@code null}.
	 *
	 * @return The key.
	 */
	public static ExpendedTokenKey ofClientAssertionJWT(final JWTID jti, final ClientID issuer) {
		// Length-prefixed, so that no two (jti, issuer) pairs give the same
		// input
		return new ExpendedTokenKey(sha256(issuer.getValue().length() + ":" + issuer.getValue() + ":" + jti.getValue()));
	}


	/**
	 * Returns the BASE64URL-encoded SHA-256 hash of the specified string.
	 */
	private static String sha256(final String s) {

		try {
			// 32 hash bytes give a 43-character BASE64URL value. For client assertions the input
			// is length-prefixed: issuer "ab" with jti "c" hashes "2:ab:c", and issuer "a" with
			// jti "b:c" hashes "1:a:b:c".
			return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))).toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 must be present in every Java platform, so this isn't expected in practice.
			throw new IllegalStateException(e);
		}
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		// Equality is by hash value, so two keys are equal exactly when their hashed inputs are.
		return o instanceof ExpendedTokenKey && value.equals(((ExpendedTokenKey) o).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
