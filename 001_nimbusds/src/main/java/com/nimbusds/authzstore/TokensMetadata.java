package com.nimbusds.authzstore;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.token.Tokens;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Internal metadata that the authorisation store attaches to the tokens it
 * issues, for the grant handlers to complete the token response: the
 * authorisation the tokens were issued for and the key of the subject
 * session. The members live in {@link Tokens#getMetadata()} under names
 * prefixed with this class name; {@link #clear} must be called before the
 * tokens are put into a token response.
 */
public final class TokensMetadata {


	/**
	 * The member name of the authorisation.
	 */
	static final String AUTHORIZATION = TokensMetadata.class.getName() + ".authorization";


	/**
	 * The member name of the subject session key.
	 */
	static final String SUBJECT_SID_KEY = TokensMetadata.class.getName() + ".subjectSIDKey";


	/**
	 * Sets the authorisation the tokens were issued for.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 * @param authz  The authorisation, {@code null} to remove.
	 */
	public static void setAuthorization(final Tokens tokens, final @Nullable AuthorizationRecord authz) {
		put(tokens, AUTHORIZATION, authz);
	}


	/**
	 * Returns the authorisation the tokens were issued for.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 *
	 * @return The authorisation, {@code null} if not set.
	 */
	public static @Nullable AuthorizationRecord getAuthorization(final Tokens tokens) {
		Object value = tokens.getMetadata().get(AUTHORIZATION);
		// A member of another type under this name reads as null rather than throwing a
		// ClassCastException.
		return value instanceof AuthorizationRecord ? (AuthorizationRecord) value : null;
	}


	/**
	 * Sets the key of the subject (web) session of the tokens.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 * @param sidKey The session key, {@code null} to remove.
	 */
	public static void setSubjectSIDKey(final Tokens tokens, final @Nullable Base64URL sidKey) {
		put(tokens, SUBJECT_SID_KEY, sidKey);
	}


	/**
	 * Returns the key of the subject (web) session of the tokens.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 *
	 * @return The session key, {@code null} if not set.
	 */
	public static @Nullable Base64URL getSubjectSIDKey(final Tokens tokens) {
		Object value = tokens.getMetadata().get(SUBJECT_SID_KEY);
		return value instanceof Base64URL ? (Base64URL) value : null;
	}


	/**
	 * Removes the internal metadata from the tokens, which must be done
	 * before they are put into a token response.
	 *
	 * @param tokens The tokens. Must not be {@code null}.
	 */
	public static void clear(final Tokens tokens) {
		// Both members are removed unconditionally, so calling this on tokens without them, or
		// twice, does nothing further.
		tokens.getMetadata().remove(AUTHORIZATION);
		tokens.getMetadata().remove(SUBJECT_SID_KEY);
	}


	/**
	 * Puts or removes a member.
	 */
	private static void put(final Tokens tokens, final String name, final @Nullable Object value) {
		// A null value removes the member instead of storing null, so a getter's null always means
		// "not set".
		if (value != null) {
			tokens.getMetadata().put(name, value);
		} else {
			tokens.getMetadata().remove(name);
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private TokensMetadata() { }
}
