/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto.utils;


import java.security.MessageDigest;


/**
 * Constant time comparison of byte arrays, handed to
 * {@link MessageDigest#isEqual}.
 */
public final class ConstantTimeUtils {


	/**
	 * Checks if the two byte arrays are equal, in a time independent of
	 * where they differ.
	 *
	 * @param a The first array.
	 * @param b The second array.
	 *
	 * @return {@code true} if equal, else {@code false}.
	 */
	public static boolean areEqual(final byte[] a, final byte[] b) {
		return MessageDigest.isEqual(a, b);
	}


	/**
	 * Prevents instantiation.
	 */
	private ConstantTimeUtils() {}
}
