/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;


/**
 * Base64URL-encoded object (RFC 4648, section 5), without padding.
 * Encoding and decoding are handed to {@link java.util.Base64}.
 */
@Immutable
public class Base64URL extends Base64 {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new Base64URL-encoded object.
	 *
	 * @param base64URL The Base64URL-encoded value. Must not be
	 *                  {@code null}.
	 */
	public Base64URL(final String base64URL) {
		super(base64URL);
	}


	@Override
	public byte[] decode() {
		String s = stripPadding(toString().replaceAll("\\s", ""));
		return java.util.Base64.getUrlDecoder().decode(s);
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof Base64URL && this.toString().equals(object.toString());
	}


	@Override
	public int hashCode() {
		return toString().hashCode();
	}


	/**
	 * Base64URL-encodes the specified byte array.
	 *
	 * @param bytes The byte array to encode. Must not be {@code null}.
	 *
	 * @return The resulting Base64URL object.
	 */
	public static Base64URL encode(final byte[] bytes) {
		return new Base64URL(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}


	/**
	 * Base64URL-encodes the specified string, UTF-8 first.
	 *
	 * @param text The string to encode. Must not be {@code null}.
	 *
	 * @return The resulting Base64URL object.
	 */
	public static Base64URL encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Base64URL-encodes the specified big integer, without a sign bit.
	 *
	 * @param bigInt The big integer to encode. Must not be {@code null}.
	 *
	 * @return The resulting Base64URL object.
	 */
	public static Base64URL encode(final BigInteger bigInt) {
		return encode(toBytesUnsigned(bigInt));
	}
}
