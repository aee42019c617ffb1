/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.id;


import com.nimbusds.jose.util.Base64URL;


/**
 * Identifier made of a random key and an HMAC of that key, written as
 * {@code [base64url key].[base64url HMAC]}. Session identifiers
 * ({@link SID}) have this form.
 */
public class IdentifierWithHMAC {


	/**
	 * Splits an identifier into its key and HMAC parts, without checking
	 * the HMAC.
	 *
	 * @param value The identifier value. Must not be {@code null}.
	 *
	 * @return A two element array with the key and the HMAC.
	 *
	 * @throws IllegalArgumentException If the value is not two non-empty
	 *                                  base64url parts separated by a
	 *                                  dot.
	 */
	public static Base64URL[] parseUnchecked(final String value) {

		if (value == null) {
			throw new IllegalArgumentException("The identifier value must not be null");
		}

		int dot = value.indexOf('.');

		if (dot < 1 || dot == value.length() - 1 || value.indexOf('.', dot + 1) >= 0) {
			throw new IllegalArgumentException("Invalid identifier with HMAC: Must be two base64url parts separated by a dot");
		}

		String key = value.substring(0, dot);
		String hmac = value.substring(dot + 1);

		if (! key.matches("[A-Za-z0-9_-]+") || ! hmac.matches("[A-Za-z0-9_-]+")) {
			throw new IllegalArgumentException("Invalid identifier with HMAC: Illegal base64url character");
		}

		return new Base64URL[]{ new Base64URL(key), new Base64URL(hmac) };
	}
}
