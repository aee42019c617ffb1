/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import com.nimbusds.oauth2.sdk.ParseException;


/**
 * Subject identifier types (OpenID Connect Core 1.0, section 8).
 */
public enum SubjectType {


	/**
	 * A different subject value for each sector identifier.
	 */
	PAIRWISE,


	/**
	 * The same subject value for all clients.
	 */
	PUBLIC;


	/**
	 * Returns the metadata value of the subject type.
	 *
	 * @return The lower case value.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}


	/**
	 * Parses a subject type.
	 *
	 * @param s The string to parse.
	 *
	 * @return The subject type.
	 *
	 * @throws ParseException If the string is not a known subject type.
	 */
	public static SubjectType parse(final String s)
		throws ParseException {

		for (SubjectType t: values()) {
			if (t.toString().equals(s)) {
				return t;
			}
		}

		throw new ParseException("Unknown subject type: " + s);
	}
}
