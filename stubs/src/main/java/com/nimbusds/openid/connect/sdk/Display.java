/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk;


import com.nimbusds.oauth2.sdk.ParseException;


/**
 * OpenID Connect display types, the {@code display} parameter of an
 * authentication request (OpenID Connect Core 1.0, section 3.1.2.1).
 */
public enum Display {


	/**
	 * Full user agent page view.
	 */
	PAGE,


	/**
	 * Popup user agent window.
	 */
	POPUP,


	/**
	 * Touch interface.
	 */
	TOUCH,


	/**
	 * Feature phone view.
	 */
	WAP;


	/**
	 * Returns the default display type.
	 *
	 * @return {@link #PAGE}.
	 */
	public static Display getDefault() {

		return PAGE;
	}


	/**
	 * Returns the parameter value of the display type.
	 *
	 * @return The lower case value.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}


	/**
	 * Parses a display type.
	 *
	 * @param s The string to parse.
	 *
	 * @return The display type.
	 *
	 * @throws ParseException If the string is {@code null}, empty or not
	 *                        a known display type.
	 */
	public static Display parse(final String s)
		throws ParseException {

		if (s == null || s.trim().isEmpty()) {
			throw new ParseException("Null or empty display parameter value");
		}

		// Case sensitive here; the library upper-cases first, so "POPUP" also parses there.
		for (Display d: values()) {
			if (d.toString().equals(s)) {
				return d;
			}
		}

		throw new ParseException("Unknown display type: " + s);
	}
}
