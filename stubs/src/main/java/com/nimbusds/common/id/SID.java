/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.id;


import java.io.Serializable;

import net.jcip.annotations.Immutable;


/**
 * Subject (end-user) session identifier (SID). Its value is an
 * {@link IdentifierWithHMAC identifier with HMAC}. The value given to the
 * constructor is kept as it is, unchecked, since SIDs also come from
 * untrusted input such as cookies.
 */
@Immutable
public final class SID implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new SID with the specified value.
	 *
	 * @param value The value. Must not be {@code null}.
	 */
	public SID(final String value) {

		if (value == null) {
			throw new IllegalArgumentException("The SID value must not be null");
		}
		this.value = value;
	}


	/**
	 * Returns the value of this SID.
	 *
	 * @return The value.
	 */
	public String getValue() {

		return value;
	}


	/**
	 * Returns the value of this SID.
	 */
	@Override
	public String toString() {

		return value;
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof SID && value.equals(((SID) o).value);
	}


	@Override
	public int hashCode() {

		return value.hashCode();
	}
}
