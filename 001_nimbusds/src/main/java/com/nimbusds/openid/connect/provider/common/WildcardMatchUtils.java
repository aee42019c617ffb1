package com.nimbusds.openid.connect.provider.common;

/**
 * Wildcard matching of names, such as claim names, where {@code *} stands
 * for any sequence of characters, including none.
 */
public final class WildcardMatchUtils {


	/**
	 * The wildcard character.
	 */
	private static final char WILDCARD = '*';


	/**
	 * Checks whether the two specified names match, the {@code *}
	 * wildcard in either of them standing for any sequence of
	 * characters. For example {@code email} matches {@code email},
	 * {@code e*} and {@code *}, and {@code https://claims.example.com/*}
	 * matches {@code https://claims.example.com/age}.
	 *
	 * @param name1 The first name, may contain wildcards. Must not be
	 *              {@code null}.
	 * @param name2 The second name, may contain wildcards. Must not be
	 *              {@code null}.
	 *
	 * @return {@code true} if the names match, else {@code false}.
	 */
	public static boolean wildcardMatch(final String name1, final String name2) {

		// Either side may hold the wildcards, so both directions are tried; e.g. "e*" against
		// "email" matches only as matches("email", "e*").
		return matches(name1, name2) || matches(name2, name1);
	}


	/**
	 * Checks whether the specified string matches the specified pattern,
	 * where {@code *} in the pattern stands for any sequence of
	 * characters. A {@code *} in the string is taken literally.
	 *
	 * @param s       The string. Must not be {@code null}.
	 * @param pattern The pattern. Must not be {@code null}.
	 *
	 * @return {@code true} if the string matches the pattern.
	 */
	private static boolean matches(final String s, final String pattern) {

		int si = 0, pi = 0;
		int starPi = -1, starSi = -1;

		// An empty string skips the loop and matches only an empty or all-wildcard pattern.
		while (si < s.length()) {
			if (pi < pattern.length() && pattern.charAt(pi) == WILDCARD) {
				// Remember the wildcard, first let it match nothing
				starPi = pi++;
				starSi = si;
			} else if (pi < pattern.length() && pattern.charAt(pi) == s.charAt(si)) {
				pi++;
				si++;
			} else if (starPi >= 0) {
				// Let the last wildcard match one more character
				pi = starPi + 1;
				// Only the latest wildcard is retried. An earlier one never needs to absorb more
				// once a later one is placed, which keeps the match linear without deep
				// backtracking.
				si = ++starSi;
			} else {
				return false;
			}
		}

		// Trailing wildcards match the empty rest
		while (pi < pattern.length() && pattern.charAt(pi) == WILDCARD) {
			pi++;
		}

		return pi == pattern.length();
	}


	/**
	 * Prevents instantiation.
	 */
	private WildcardMatchUtils() {}
}
