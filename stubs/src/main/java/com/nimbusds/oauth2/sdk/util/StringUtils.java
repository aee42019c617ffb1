/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


/**
 * String helper methods.
 */
public final class StringUtils {


	/**
	 * Returns {@code true} if the string is {@code null}, empty or white
	 * space only.
	 *
	 * @param s The string.
	 *
	 * @return {@code true} if blank.
	 */
	public static boolean isBlank(final String s) {
		return s == null || s.trim().isEmpty();
	}


	/**
	 * Returns {@code true} if the string has a character other than white
	 * space.
	 *
	 * @param s The string.
	 *
	 * @return {@code true} if not blank.
	 */
	public static boolean isNotBlank(final String s) {
		return ! isBlank(s);
	}


	/**
	 * Prevents instantiation.
	 */
	private StringUtils() {}
}
