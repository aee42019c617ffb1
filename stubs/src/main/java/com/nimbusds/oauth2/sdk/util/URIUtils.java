/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.util;


import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;


/**
 * URI helper methods.
 */
public final class URIUtils {


	/**
	 * Returns {@code true} if the URI host is {@code localhost} or a
	 * loopback IP address literal.
	 *
	 * @param uri The URI, {@code null} if none.
	 *
	 * @return {@code true} for a local host.
	 */
	public static boolean isLocalHost(final URI uri) {
		if (uri == null || uri.getHost() == null) {
			return false;
		}
		String host = uri.getHost();
		if (host.equalsIgnoreCase("localhost")) {
			return true;
		}
		String literal = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
		if (! literal.matches("[0-9.]+") && ! literal.contains(":")) {
			// A host name other than localhost: no look-up
			return false;
		}
		try {
			return InetAddress.getByName(literal).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}


	/**
	 * Returns the string forms of the URIs.
	 *
	 * @param uris The URIs, {@code null} if none.
	 *
	 * @return The strings, {@code null} if none.
	 */
	public static List<String> toStringList(final Collection<URI> uris) {
		if (uris == null) {
			return null;
		}
		List<String> list = new ArrayList<>(uris.size());
		for (URI uri: uris) {
			list.add(uri != null ? uri.toString() : null);
		}
		return list;
	}


	/**
	 * Prevents instantiation.
	 */
	private URIUtils() {}
}
