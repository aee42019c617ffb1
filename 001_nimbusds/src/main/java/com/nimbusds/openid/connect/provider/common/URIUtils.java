package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.openid.connect.provider.ProviderException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * URI utilities.
 */
public class URIUtils {


	/**
	 * Compares two URIs by matching their scheme, host, path and query
	 * components. The port is not compared.
	 *
	 * @param uri1 The first URI to compare. Must not be {@code null}.
	 * @param uri2 The second URI to compare. Must not be {@code null}.
	 *
	 * @return {@code true} if the URIs match as described, {@code false}
	 *         otherwise.
	 */
	public static boolean matchWithPortException(final URI uri1, final URI uri2) {

		// Identical URIs match at once; otherwise only the four components below are compared, so
		// the port and fragment are ignored.
		if (uri1.equals(uri2)) {
			return true;
		}

		// scheme
		if (! StringUtils.equals(uri1.getScheme(), uri2.getScheme())) {
			return false;
		}

		// host
		if (! StringUtils.equals(uri1.getHost(), uri2.getHost())) {
			return false;
		}

		// path
		if (! StringUtils.equals(uri1.getPath(), uri2.getPath())) {
			return false;
		}

		// query
		if (! StringUtils.equals(uri1.getQuery(), uri2.getQuery())) {
			return false;
		}

		return true;
	}


	/**
	 * Appends the specified path to a base URI.
	 *
	 * @param baseURI The base URI. Must not be {@code null}.
	 * @param path    The path to append. May be empty. Must not be 
	 *                {@code null}.
	 *
	 * @return The resulting URI with appended path. Never
	 *         {@code null}.
	 */
	public static URI appendPath(final URI baseURI, final String path) {

		// Raw forms keep percent-encoding, e.g. base /a and path /b give /a/b, and base "" with
		// path x gives /x.
		String basePath = baseURI.getRawPath();
		if (basePath == null || basePath.isEmpty()) {
			basePath = "/";
		} else {
			if (! basePath.endsWith("/")) {
				basePath = basePath + "/";
			}
		}

		String combinedPath;
		if (path.startsWith("/")) {
			combinedPath = basePath + path.substring(1);
		} else {
			combinedPath = basePath + path;
		}

		try {
			// The base query and fragment are kept after the new path.
			return new URI(baseURI.getScheme(), baseURI.getRawAuthority(), combinedPath, baseURI.getRawQuery(), baseURI.getRawFragment());
		} catch (URISyntaxException e) {
			// A syntax failure is rethrown unchecked as a ProviderException.
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the elements of the specified URI path.
	 *
	 * @param uri The URI. May be {@code null}.
	 *
	 * @return The path elements, first path element first. Empty array
	 *         if the URI is not specified or its path is blank.
	 */
	public static String[] getPathElements(final URI uri) {

		if (uri == null) {
			return new String[0];
		}

		String path = uri.getPath();

		if (StringUtils.isBlank(path)) {
			return new String[0];
		}

		// Empty segments are dropped, e.g. "/a//b/" gives [a, b].
		return StringUtils.split(path, '/');
	}


	/**
	 * Private constructor.
	 */
	private URIUtils() {}
}
