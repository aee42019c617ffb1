/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.util.Collection;
import java.util.HashMap;
import java.util.Map;


/**
 * Helper methods for maps with multiple values per key.
 */
public final class MultivaluedMapUtils {


	/**
	 * Returns the first value of the specified key.
	 *
	 * @param map The map, {@code null} if none.
	 * @param key The key.
	 *
	 * @return The first value, {@code null} if none.
	 */
	public static <K,V> V getFirstValue(final Map<K,? extends Collection<V>> map, final K key) {
		if (map == null) {
			return null;
		}
		Collection<V> values = map.get(key);
		if (values == null || values.isEmpty()) {
			return null;
		}
		return values.iterator().next();
	}


	/**
	 * Returns a map with the first value of each key.
	 *
	 * @param map The map, {@code null} if none.
	 *
	 * @return The single-valued map, {@code null} if none.
	 */
	public static <K,V> Map<K,V> toSingleValuedMap(final Map<K,? extends Collection<V>> map) {
		if (map == null) {
			return null;
		}
		Map<K,V> out = new HashMap<>();
		for (K key: map.keySet()) {
			out.put(key, getFirstValue(map, key));
		}
		return out;
	}


	/**
	 * Prevents instantiation.
	 */
	private MultivaluedMapUtils() {}
}
