/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.util.Map;


/**
 * Map helper methods.
 */
public final class MapUtils {


	/**
	 * Returns {@code true} if the map is {@code null} or empty.
	 *
	 * @param map The map.
	 *
	 * @return {@code true} if null or empty.
	 */
	public static boolean isEmpty(final Map<?,?> map) {
		return map == null || map.isEmpty();
	}


	/**
	 * Returns {@code true} if the map is not {@code null} and not empty.
	 *
	 * @param map The map.
	 *
	 * @return {@code true} if it has entries.
	 */
	public static boolean isNotEmpty(final Map<?,?> map) {
		return ! isEmpty(map);
	}


	/**
	 * Prevents instantiation.
	 */
	private MapUtils() {}
}
