/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.io.IOException;
import java.net.URL;


/**
 * Retriever of resources specified by URL, such as remote JWK sets.
 */
public interface ResourceRetriever {


	/**
	 * Retrieves the resource from the specified URL.
	 *
	 * @param url The URL of the resource. Must not be {@code null}.
	 *
	 * @return The retrieved resource.
	 *
	 * @throws IOException If the retrieval failed.
	 */
	Resource retrieveResource(final URL url)
		throws IOException;
}
