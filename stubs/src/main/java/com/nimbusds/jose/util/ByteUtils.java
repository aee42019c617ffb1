/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.util.Arrays;


/**
 * Byte array utilities.
 */
public class ByteUtils {


	/**
	 * Concatenates the specified byte arrays, {@code null} ones skipped.
	 *
	 * @param byteArrays The byte arrays.
	 *
	 * @return The concatenation.
	 */
	public static byte[] concat(final byte[]... byteArrays) {
		int len = 0;
		for (byte[] b: byteArrays) {
			if (b != null) len += b.length;
		}
		byte[] out = new byte[len];
		int pos = 0;
		for (byte[] b: byteArrays) {
			if (b != null) {
				System.arraycopy(b, 0, out, pos, b.length);
				pos += b.length;
			}
		}
		return out;
	}


	/**
	 * Returns a portion of the specified byte array.
	 *
	 * @param byteArray  The byte array. Must not be {@code null}.
	 * @param beginIndex The begin index, inclusive.
	 * @param length     The number of bytes.
	 *
	 * @return The sub array.
	 */
	public static byte[] subArray(final byte[] byteArray, final int beginIndex, final int length) {
		// Running past the end pads zero bytes here; the library throws IndexOutOfBoundsException.
		return Arrays.copyOfRange(byteArray, beginIndex, beginIndex + length);
	}


	/**
	 * Returns the bit length of the specified byte array.
	 *
	 * @param byteArray The byte array, {@code null} gives zero.
	 *
	 * @return The length in bits.
	 */
	public static int bitLength(final byte[] byteArray) {
		return byteArray == null ? 0 : byteArray.length * 8;
	}


	/**
	 * Prevents instantiation.
	 */
	private ByteUtils() {}
}
