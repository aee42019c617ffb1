/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.io.Serializable;
import java.util.Locale;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * JOSE object type, the {@code typ} header parameter (RFC 7515, section
 * 4.1.9). Compared case-insensitively, as media types are.
 */
@Immutable
public final class JOSEObjectType implements JSONAware, Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * Compact encoded JOSE object type.
	 */
	public static final JOSEObjectType JOSE = new JOSEObjectType("JOSE");


	/**
	 * JSON Web Token (JWT) object type.
	 */
	public static final JOSEObjectType JWT = new JOSEObjectType("JWT");


	/**
	 * The object type.
	 */
	private final String type;


	/**
	 * Creates a new JOSE object type.
	 *
	 * @param type The object type. Must not be {@code null}.
	 */
	public JOSEObjectType(final String type) {
		if (type == null) {
			throw new IllegalArgumentException("The object type must not be null");
		}
		this.type = type;
	}


	/**
	 * Gets the JOSE object type.
	 *
	 * @return The JOSE object type.
	 */
	public String getType() {
		return type;
	}


	@Override
	public int hashCode() {
		return type.toLowerCase(Locale.ROOT).hashCode();
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof JOSEObjectType && type.equalsIgnoreCase(((JOSEObjectType) object).type);
	}


	@Override
	public String toString() {
		return type;
	}


	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(type) + "\"";
	}
}
