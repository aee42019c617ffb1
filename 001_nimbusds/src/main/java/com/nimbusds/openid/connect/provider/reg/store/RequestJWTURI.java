package com.nimbusds.openid.connect.provider.reg.store;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request JWT URI ({@code request_uri}), the key of cached request JWT
 * claims. The URI fragment, which a client may append to signal a change
 * of the request JWT contents, is not part of the key: it is kept with the
 * cached {@link RequestJWTClaims claims} and compared on lookup.
 */
@Immutable
public final class RequestJWTURI implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The request URI, without fragment.
	 */
	private final URI uri;
	
	
	/**
	 * Creates a new request JWT URI.
	 *
	 * @param uri The request URI, any fragment is removed. Must not be
	 *            {@code null}.
	 */
	public RequestJWTURI(final URI uri) {
		this.uri = removeFragment(Objects.requireNonNull(uri));
	}
	
	
	/**
	 * Removes the fragment, if any, from the specified URI.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 *
	 * @return The URI without fragment.
	 */
	private static URI removeFragment(final URI uri) {
		
		// With no fragment the URI is returned as is, so the key is the same instance that was
		// passed in.
		if (uri.getRawFragment() == null) {
			return uri;
		}
		
		// An unescaped '#' can only start the fragment, so cutting at the first one keeps the
		// scheme, path and query exactly as written.
		String s = uri.toString();
		try {
			return new URI(s.substring(0, s.indexOf('#')));
		} catch (URISyntaxException e) {
			// Converted to an unchecked exception, so the constructor declares no checked one.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the request URI, without fragment.
	 *
	 * @return The request URI.
	 */
	public URI getURI() {
		return uri;
	}
	
	
	@Override
	public String toString() {
		return uri.toString();
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof RequestJWTURI)) return false;
		// Equality and hash use only the fragment-free URI, so request URIs that differ only in
		// their fragment map to the same cache entry.
		return uri.equals(((RequestJWTURI) o).uri);
	}
	
	
	@Override
	public int hashCode() {
		return uri.hashCode();
	}
}
