/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.io.Serializable;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * The base class for the JOSE algorithm names ({@code alg} and
 * {@code enc} header parameters, RFC 7515 / RFC 7516 / RFC 7518).
 */
@Immutable
public class Algorithm implements JSONAware, Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * No algorithm, for unsecured (plain) JOSE objects ({@code none}).
	 */
	public static final Algorithm NONE = new Algorithm("none");


	/**
	 * The algorithm name.
	 */
	private final String name;


	/**
	 * Creates a new algorithm.
	 *
	 * @param name The algorithm name. Must not be {@code null}.
	 */
	public Algorithm(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("The algorithm name must not be null");
		}
		this.name = name;
	}


	/**
	 * Gets the name of this algorithm.
	 *
	 * @return The algorithm name.
	 */
	public final String getName() {
		return name;
	}


	@Override
	public final int hashCode() {
		return name.hashCode();
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof Algorithm && this.toString().equals(object.toString());
	}


	/**
	 * Returns the algorithm name.
	 *
	 * @return The algorithm name.
	 */
	@Override
	public final String toString() {
		return name;
	}


	/**
	 * Returns the algorithm name as a JSON string.
	 *
	 * @return The JSON string.
	 */
	@Override
	public final String toJSONString() {
		return "\"" + JSONValue.escape(name) + "\"";
	}


	/**
	 * Parses an algorithm from the specified string.
	 *
	 * @param s The string. Must not be {@code null}.
	 *
	 * @return The algorithm.
	 */
	public static Algorithm parse(final String s) {
		return "none".equals(s) ? NONE : new Algorithm(s);
	}
}
