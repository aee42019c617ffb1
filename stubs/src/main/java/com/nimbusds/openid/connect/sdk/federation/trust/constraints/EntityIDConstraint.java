/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.federation.trust.constraints;


import java.util.Locale;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityID;


/**
 * Entity ID naming constraint (OpenID Federation 1.0 section 6.2.2,
 * after RFC 5280 section 4.2.1.10): a host name, which matches entity
 * IDs with exactly that host, or a domain starting with a period, such
 * as {@code .example.com}, which matches hosts with one or more labels
 * in front of it.
 */
@Immutable
public final class EntityIDConstraint {


	/**
	 * The constraint value, in lower case.
	 */
	private final String value;


	private EntityIDConstraint(final String value) {
		this.value = value;
	}


	/**
	 * Returns {@code true} if the host of the specified entity ID
	 * satisfies this constraint.
	 *
	 * @param entityID The entity ID. Must not be {@code null}.
	 *
	 * @return {@code true} if matched.
	 */
	public boolean matches(final EntityID entityID) {

		String host;
		try {
			host = entityID.toURI().getHost();
		} catch (IllegalArgumentException e) {
			return false;
		}

		if (host == null) {
			return false;
		}

		host = host.toLowerCase(Locale.ROOT);

		if (value.startsWith(".")) {
			return host.endsWith(value) && host.length() > value.length();
		}

		return host.equals(value);
	}


	/**
	 * Returns the constraint string.
	 *
	 * @return The constraint string.
	 */
	@Override
	public String toString() {
		return value;
	}


	/**
	 * Parses an entity ID constraint.
	 *
	 * @param s The string to parse, a host or a domain starting with a
	 *          period. Must not be {@code null}.
	 *
	 * @return The constraint.
	 *
	 * @throws ParseException If the string isn't a host or domain.
	 */
	public static EntityIDConstraint parse(final String s)
		throws ParseException {

		String v = s.trim().toLowerCase(Locale.ROOT);

		if (v.isEmpty() || v.equals(".") || ! v.matches("\\.?[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*")) {
			throw new ParseException("The entity ID constraint must be a host or a domain starting with a period: " + s);
		}

		return new EntityIDConstraint(v);
	}
}
