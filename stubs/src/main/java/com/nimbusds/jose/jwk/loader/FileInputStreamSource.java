/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk.loader;


import java.io.IOException;
import java.io.InputStream;


/**
 * Source of input streams for file resources, e.g. the PKCS#11
 * configuration file.
 */
@FunctionalInterface
public interface FileInputStreamSource {


	/**
	 * Returns an input stream for the specified file.
	 *
	 * @param filename The file name. Must not be {@code null}.
	 *
	 * @return The input stream, {@code null} if the file wasn't found.
	 *
	 * @throws IOException If the file couldn't be opened.
	 */
	InputStream getInputStream(final String filename)
		throws IOException;
}
