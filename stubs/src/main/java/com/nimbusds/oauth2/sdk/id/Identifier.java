/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import net.minidev.json.JSONValue;


/**
 * The base class for string identifiers and tokens, compared by value.
 */
public class Identifier implements Serializable, Comparable<Identifier> {


	private static final long serialVersionUID = 1L;


	/**
	 * The default byte length of generated identifiers.
	 */
	public static final int DEFAULT_BYTE_LENGTH = 32;


	/**
	 * The secure random generator for new identifiers.
	 */
	protected static final SecureRandom secureRandom = new SecureRandom();


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new identifier with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Identifier(final String value) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("The value must not be null or empty string");
		}
		this.value = value;
	}


	/**
	 * Creates a new random Base64URL-encoded identifier.
	 *
	 * @param byteLength The byte length of the random value. Must be
	 *                   positive.
	 */
	public Identifier(final int byteLength) {
		if (byteLength < 1) {
			throw new IllegalArgumentException("The byte length must be a positive integer");
		}
		byte[] n = new byte[byteLength];
		secureRandom.nextBytes(n);
		value = Base64.getUrlEncoder().withoutPadding().encodeToString(n);
	}


	/**
	 * Creates a new random Base64URL-encoded identifier of the default
	 * byte length.
	 */
	public Identifier() {
		this(DEFAULT_BYTE_LENGTH);
	}


	/**
	 * Returns the value.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Returns the value as a JSON string.
	 *
	 * @return The JSON string.
	 */
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}


	/**
	 * Returns the value.
	 */
	@Override
	public String toString() {
		return value;
	}


	@Override
	public int compareTo(final Identifier other) {
		return getValue().compareTo(other.getValue());
	}


	/**
	 * Two identifiers are equal if they are of the same class and have
	 * the same value.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return value.equals(((Identifier) o).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}


	/**
	 * Returns the values of the specified identifiers.
	 *
	 * @param ids The identifiers, {@code null} if not specified.
	 *
	 * @return The values, {@code null} if not specified.
	 */
	public static List<String> toStringList(final Collection<? extends Identifier> ids) {
		if (ids == null) {
			return null;
		}
		List<String> list = new ArrayList<>(ids.size());
		for (Identifier id: ids) {
			list.add(id.getValue());
		}
		return list;
	}
}
