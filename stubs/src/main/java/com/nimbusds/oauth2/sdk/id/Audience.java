/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;


/**
 * Audience, the {@code aud} claim of a JWT (RFC 7519).
 */
@Immutable
public final class Audience extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new audience with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Audience(final String value) {
		super(value);
	}


	/**
	 * Creates a new audience with the specified URI value.
	 *
	 * @param value The URI. Must not be {@code null}.
	 */
	public Audience(final URI value) {
		super(value.toString());
	}


	/**
	 * Creates a new audience with the value of the specified identifier.
	 *
	 * @param value The identifier. Must not be {@code null}.
	 */
	public Audience(final Identifier value) {
		super(value.getValue());
	}


	/**
	 * Returns a list with this audience alone.
	 *
	 * @return The single audience list.
	 */
	public List<Audience> toSingleAudienceList() {
		List<Audience> list = new ArrayList<>(1);
		list.add(this);
		return list;
	}


	/**
	 * Returns the values of the specified audiences.
	 *
	 * @param audList The audiences, {@code null} if not specified.
	 *
	 * @return The values, {@code null} if not specified.
	 */
	public static List<String> toStringList(final List<Audience> audList) {
		if (audList == null) {
			return null;
		}
		List<String> list = new ArrayList<>(audList.size());
		for (Audience aud: audList) {
			list.add(aud.getValue());
		}
		return list;
	}


	/**
	 * Creates an audience list from the specified values.
	 *
	 * @param strings The values, {@code null} if not specified.
	 *
	 * @return The audience list, {@code null} if not specified.
	 */
	public static List<Audience> create(final List<String> strings) {
		if (strings == null) {
			return null;
		}
		List<Audience> list = new ArrayList<>(strings.size());
		for (String s: strings) {
			list.add(new Audience(s));
		}
		return list;
	}


	/**
	 * Returns {@code true} if at least one audience of the first
	 * collection is in the second.
	 *
	 * @param c1 The first audience collection, {@code null} if none.
	 * @param c2 The second audience collection, {@code null} if none.
	 *
	 * @return {@code true} if an audience matches, else {@code false}.
	 */
	public static boolean matchesAny(final Collection<Audience> c1, final Collection<Audience> c2) {
		if (c1 == null || c2 == null) {
			return false;
		}
		for (Audience aud: c1) {
			if (c2.contains(aud)) {
				return true;
			}
		}
		return false;
	}
}
