/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;


/**
 * Input / output utilities.
 */
public class IOUtils {


	/**
	 * Reads the specified input stream to a UTF-8 string.
	 *
	 * @param stream The input stream. Must not be {@code null}.
	 *
	 * @return The string.
	 *
	 * @throws IOException If reading failed.
	 */
	public static String readInputStreamToString(final InputStream stream)
		throws IOException {
		return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
	}


	/**
	 * Prevents instantiation.
	 */
	private IOUtils() {}
}
