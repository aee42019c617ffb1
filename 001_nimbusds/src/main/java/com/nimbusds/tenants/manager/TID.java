package com.nimbusds.tenants.manager;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Tenant identifier (tid).
 */
@Immutable
public final class TID implements JSONAware {


	/**
	 * The identifier value.
	 */
	private final String value;


	/**
	 * Creates a new random tenant identifier.
	 */
	public TID() {
		// A random UUID string is always 36 characters, so it passes the blank check.
		this(UUID.randomUUID().toString());
	}


	/**
	 * Creates a new tenant identifier with the specified value.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 *
	 * @throws IllegalArgumentException If the value is {@code null} or
	 *                                  blank.
	 */
	public TID(final String value) {
		// The value is kept as given, without trimming. "a" and " a" are different IDs.
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException("The tenant ID must not be null or blank");
		}
		this.value = value;
	}


	/**
	 * Returns the identifier value.
	 *
	 * @return The identifier value.
	 */
	public String getValue() {
		return value;
	}


	@Override
	public String toJSONString() {
		// Escaping keeps the output a valid JSON string when the value holds quotes or
		// backslashes.
		return "\"" + JSONValue.escape(value) + "\"";
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		// Equality is case-sensitive and by value only.
		return o instanceof TID && value.equals(((TID) o).value);
	}


	@Override
	public int hashCode() {
		return Objects.hash(value);
	}
}
