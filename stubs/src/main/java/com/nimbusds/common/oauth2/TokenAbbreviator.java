/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.oauth2;


import com.nimbusds.oauth2.sdk.token.AccessToken;


/**
 * Abbreviates tokens for logging, so that a full token value never appears
 * in a log.
 */
public final class TokenAbbreviator {


	/**
	 * The number of leading characters that are kept.
	 */
	private static final int KEEP = 4;


	/**
	 * Abbreviates the specified access token: its first four characters
	 * followed by {@code ...}, or {@code ...} alone for short tokens.
	 *
	 * @param accessToken The access token, {@code null} if none.
	 *
	 * @return The abbreviated value, {@code null} if none.
	 */
	public static String abbreviate(final AccessToken accessToken) {

		if (accessToken == null) {
			return null;
		}

		String value = accessToken.getValue();

		if (value.length() <= 2 * KEEP) {
			return "...";
		}

		return value.substring(0, KEEP) + "...";
	}


	/**
	 * Prevents public instantiation.
	 */
	private TokenAbbreviator() { }
}
