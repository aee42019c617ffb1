/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * Base64-encoded object (RFC 4648, section 4). Decoding is handed to
 * {@link java.util.Base64}.
 */
@Immutable
public class Base64 implements JSONAware, Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The Base64 value.
	 */
	private final String value;


	/**
	 * Creates a new Base64-encoded object.
	 *
	 * @param base64 The Base64-encoded value. Must not be {@code null}.
	 */
	public Base64(final String base64) {
		if (base64 == null) {
			throw new IllegalArgumentException("The Base64 value must not be null");
		}
		value = base64;
	}


	/**
	 * Decodes this Base64 object to a byte array.
	 *
	 * @return The resulting byte array.
	 */
	public byte[] decode() {
		String s = value.replaceAll("\\s", "");
		// Characters outside the chosen alphabet make java.util.Base64 throw
		// IllegalArgumentException in this stub, where the library's own codec skips them.
		if (s.indexOf('-') >= 0 || s.indexOf('_') >= 0) {
			return java.util.Base64.getUrlDecoder().decode(stripPadding(s));
		}
		return java.util.Base64.getDecoder().decode(padIfRequired(stripPadding(s)));
	}


	/**
	 * Decodes this Base64 object to an unsigned big integer.
	 *
	 * @return The resulting big integer.
	 */
	public BigInteger decodeToBigInteger() {
		return new BigInteger(1, decode());
	}


	/**
	 * Decodes this Base64 object to a UTF-8 string.
	 *
	 * @return The resulting string.
	 */
	public String decodeToString() {
		return new String(decode(), StandardCharsets.UTF_8);
	}


	/**
	 * Returns a JSON string representation of this object.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}


	/**
	 * Returns the Base64 value.
	 *
	 * @return The Base64 value.
	 */
	@Override
	public String toString() {
		return value;
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof Base64 && this.toString().equals(object.toString());
	}


	/**
	 * Base64-encodes the specified byte array.
	 *
	 * @param bytes The byte array to encode. Must not be {@code null}.
	 *
	 * @return The resulting Base64 object.
	 */
	public static Base64 encode(final byte[] bytes) {
		return new Base64(java.util.Base64.getEncoder().encodeToString(bytes));
	}


	/**
	 * Base64-encodes the specified string, UTF-8 first.
	 *
	 * @param text The string to encode. Must not be {@code null}.
	 *
	 * @return The resulting Base64 object.
	 */
	public static Base64 encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Base64-encodes the specified big integer, without a sign bit.
	 *
	 * @param bigInt The big integer to encode. Must not be {@code null}.
	 *
	 * @return The resulting Base64 object.
	 */
	public static Base64 encode(final BigInteger bigInt) {
		return encode(toBytesUnsigned(bigInt));
	}


	static byte[] toBytesUnsigned(final BigInteger bigInt) {
		byte[] bytes = bigInt.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			return Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		return bytes;
	}


	static String stripPadding(final String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '=') {
			end--;
		}
		return s.substring(0, end);
	}


	static String padIfRequired(final String s) {
		int rem = s.length() % 4;
		return rem == 0 ? s : s + "===".substring(0, 4 - rem);
	}
}
