package com.nimbusds.openid.connect.provider.common;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Collection to string utilities.
 */
public final class CollectionStringUtils {
	
	
	/**
	 * Returns a list of strings derived from the specified collection.
	 *
	 * @param collection The collection. May be {@code null}.
	 *
	 * @return The string list, {@code null} if the collection is 
	 *         unspecified.
	 */
	public static @Nullable List<String> toStringList(final @Nullable Collection<?> collection) {
		
		// Null in gives null out, never an empty list, so callers can tell unspecified from empty.
		if (collection == null) {
			return null;
		}
		
		return collection
			.stream()
			.map(Object::toString)
			.collect(Collectors.toList());
	}
	
	
	/**
	 * Returns a comma separated list (string) derived from the 
	 * specified collection.
	 *
	 * @param collection The collection. May be {@code null}.
	 *
	 * @return The comma separated list (string), {@code null} if the 
	 *         collection is unspecified, empty string if the collection
	 *         is empty. The ordering of the elements is preserved.
	 */
	public static @Nullable String toCommaSeparatedList(final @Nullable Collection<?> collection) {
	
		if (collection == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (Object o: collection) {
			
			// A comma goes before every element but the first, e.g. [a, b] gives "a,b"; an element
			// whose text is empty leaves no comma before the next one.
			if (sb.length() > 0) {
				sb.append(',');
			}
			
			// A null element throws NullPointerException here.
			sb.append(o.toString());
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private CollectionStringUtils() {}
}
