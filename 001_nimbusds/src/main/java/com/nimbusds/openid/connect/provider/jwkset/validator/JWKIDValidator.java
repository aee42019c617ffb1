package com.nimbusds.openid.connect.provider.jwkset.validator;


import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * JWK identifier ({@code kid}) validator. A valid key ID has 1 to
 * {@link #MAX_LENGTH} visible ASCII characters, not including the slash and
 * the backslash, so that it can be used as a path segment in the key store
 * web API.
 */
@ThreadSafe
public final class JWKIDValidator {


	/**
	 * The maximum key ID length, in characters.
	 */
	public static final int MAX_LENGTH = 256;


	/**
	 * Returns {@code true} if the specified JWK identifier is valid.
	 *
	 * @param kid The JWK identifier, {@code null} if not specified.
	 *
	 * @return {@code true} if valid, {@code false} if {@code null} or
	 *         invalid.
	 */
	public static boolean isValid(final @Nullable String kid) {

		// Null, empty and over-long IDs are rejected before the character scan. The length is
		// counted in UTF-16 chars, but any non-ASCII char fails below anyway.
		if (kid == null || kid.isEmpty() || kid.length() > MAX_LENGTH) {
			return false;
		}

		for (int i = 0; i < kid.length(); i++) {
			char c = kid.charAt(i);
			// The allowed range 0x21 to 0x7E is visible ASCII without the space. The slash and
			// backslash are excluded so the ID can serve as a single path segment.
			if (c < 0x21 || c > 0x7E || c == '/' || c == '\\') {
				return false;
			}
		}

		return true;
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKIDValidator() {}
}
