package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import java.net.URI;
import java.util.Objects;

/**
 * JAR (RFC 9101) utilities.
 */
public final class JARUtils {
	
	
	/**
	 * Returns {@code true} if the specified URIs are the same when their
	 * fragments are ignored. Registered request URIs may carry the
	 * base64url-encoded SHA-256 hash of the referenced JWT as fragment
	 * (OpenID Connect Core 1.0, section 6.2), which isn't part of the
	 * location.
	 *
	 * @param uri1 The first URI. Must not be {@code null}.
	 * @param uri2 The second URI. Must not be {@code null}.
	 *
	 * @return {@code true} if the URIs match without their fragments,
	 *         else {@code false}.
	 */
	public static boolean areSameIgnoreFragment(final URI uri1, final URI uri2) {
		
		// URI.equals is applied after the cut, so the comparison follows its rules, e.g. scheme
		// and host case don't count.
		return Objects.equals(removeFragment(uri1), removeFragment(uri2));
	}
	
	
	/**
	 * Returns the specified URI without its fragment.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The URI without a fragment.
	 */
	private static URI removeFragment(final URI uri) {
		
		// With no fragment the same instance is returned and nothing is reparsed.
		if (uri.getRawFragment() == null) {
			return uri;
		}
		
		// Cut the original string before the fragment separator, the
		// rest keeps its encoding
		String s = uri.toString();
		// Everything from the first '#' goes; in a URI string that can only be the fragment
		// separator. An empty fragment is cut too.
		return URI.create(s.substring(0, s.indexOf('#')));
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private JARUtils() {}
}
