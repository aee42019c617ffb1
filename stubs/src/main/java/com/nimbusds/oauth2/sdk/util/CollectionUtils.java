/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.util.Collection;


/**
 * Collection helper methods.
 */
public final class CollectionUtils {


	/**
	 * Returns {@code true} if the collection is {@code null} or empty.
	 *
	 * @param collection The collection.
	 *
	 * @return {@code true} if null or empty.
	 */
	public static boolean isEmpty(final Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}


	/**
	 * Returns {@code true} if the collection is not {@code null} and not
	 * empty.
	 *
	 * @param collection The collection.
	 *
	 * @return {@code true} if it has items.
	 */
	public static boolean isNotEmpty(final Collection<?> collection) {
		return ! isEmpty(collection);
	}


	/**
	 * Returns {@code true} if the collection is not {@code null} and
	 * contains the item.
	 *
	 * @param collection The collection, {@code null} if none.
	 * @param item       The item.
	 *
	 * @return {@code true} if contained.
	 */
	public static <T> boolean contains(final Collection<T> collection, final T item) {
		return collection != null && collection.contains(item);
	}


	/**
	 * Prevents instantiation.
	 */
	private CollectionUtils() {}
}
