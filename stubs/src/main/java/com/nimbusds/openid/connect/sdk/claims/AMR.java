/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


import java.util.ArrayList;
import java.util.List;

import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authentication Method Reference, an item of the {@code amr} claim
 * (OpenID Connect Core 1.0, section 2, and RFC 8176).
 */
public final class AMR extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new AMR with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or empty.
	 */
	public AMR(final String value) {

		super(value);
	}


	/**
	 * Parses a list of AMR values.
	 *
	 * @param values The string values, {@code null} if none.
	 *
	 * @return The AMR list, {@code null} if none.
	 */
	public static List<AMR> parseList(final List<String> values) {

		if (values == null) {
			return null;
		}
		List<AMR> out = new ArrayList<>(values.size());
		for (String v: values) {
			out.add(new AMR(v));
		}
		return out;
	}


	/**
	 * Returns the string values of an AMR list.
	 *
	 * @param amrList The AMR list, {@code null} if none.
	 *
	 * @return The string list, {@code null} if none.
	 */
	public static List<String> toStringList(final List<AMR> amrList) {

		if (amrList == null) {
			return null;
		}
		List<String> out = new ArrayList<>(amrList.size());
		for (AMR amr: amrList) {
			out.add(amr.getValue());
		}
		return out;
	}
}
