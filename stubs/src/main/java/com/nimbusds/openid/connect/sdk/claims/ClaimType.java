/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.claims;


/**
 * Claim types (OpenID Connect Core 1.0, section 5.6).
 */
public enum ClaimType {


	/**
	 * Claims asserted directly by the OpenID provider.
	 */
	NORMAL,


	/**
	 * Claims asserted by a claims provider other than the OpenID
	 * provider but returned by it.
	 */
	AGGREGATED,


	/**
	 * Claims asserted by a claims provider other than the OpenID
	 * provider and returned as references.
	 */
	DISTRIBUTED;


	/**
	 * Returns the metadata value of the claim type.
	 *
	 * @return The lower case value.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}


	/**
	 * Parses a claim type.
	 *
	 * @param s The string to parse.
	 *
	 * @return The claim type.
	 *
	 * @throws com.nimbusds.oauth2.sdk.ParseException If the value is
	 *                                                unknown.
	 */
	public static ClaimType parse(final String s)
		throws com.nimbusds.oauth2.sdk.ParseException {

		for (ClaimType t: values()) {
			if (t.toString().equals(s)) {
				return t;
			}
		}
		throw new com.nimbusds.oauth2.sdk.ParseException("Unknown claim type: " + s);
	}
}
