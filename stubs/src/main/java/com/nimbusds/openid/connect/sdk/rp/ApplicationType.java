/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.rp;


import com.nimbusds.oauth2.sdk.ParseException;


/**
 * Client application types, the {@code application_type} metadata
 * parameter (OpenID Connect Dynamic Client Registration 1.0, section 2).
 */
public enum ApplicationType {


	/**
	 * Native application.
	 */
	NATIVE,


	/**
	 * Web application.
	 */
	WEB;


	/**
	 * Returns the default application type.
	 *
	 * @return {@link #WEB}.
	 */
	public static ApplicationType getDefault() {

		return WEB;
	}


	/**
	 * Returns the metadata value of the application type.
	 *
	 * @return The lower case value.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}


	/**
	 * Parses an application type.
	 *
	 * @param s The string to parse.
	 *
	 * @return The application type.
	 *
	 * @throws ParseException If the value is unknown.
	 */
	public static ApplicationType parse(final String s)
		throws ParseException {

		for (ApplicationType t: values()) {
			if (t.toString().equals(s)) {
				return t;
			}
		}
		throw new ParseException("Unknown application type: " + s);
	}
}
