/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.id;


import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.Immutable;


/**
 * Issuer identifier (RFC 8414, OpenID Connect Core 1.0).
 */
@Immutable
public final class Issuer extends Identifier {


	private static final long serialVersionUID = 1L;


	/**
	 * Creates a new issuer with the specified value.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Issuer(final String value) {
		super(value);
	}


	/**
	 * Creates a new issuer with the specified URI value.
	 *
	 * @param value The URI. Must not be {@code null}.
	 */
	public Issuer(final URI value) {
		super(value.toString());
	}


	/**
	 * Creates a new issuer with the value of the specified identifier.
	 *
	 * @param value The identifier. Must not be {@code null}.
	 */
	public Issuer(final Identifier value) {
		super(value.getValue());
	}


	/**
	 * Checks if the issuer is a valid OAuth 2.0 / OpenID Connect issuer
	 * URL: https (or http), absolute, without query or fragment.
	 *
	 * @return {@code true} if valid, else {@code false}.
	 */
	public boolean isValid() {
		try {
			URI uri = new URI(getValue());
			if (uri.getScheme() == null || uri.getHost() == null) {
				return false;
			}
			// Plain http passes this check in the stub. The library accepts only the https scheme.
			if (! "https".equalsIgnoreCase(uri.getScheme()) && ! "http".equalsIgnoreCase(uri.getScheme())) {
				return false;
			}
			return uri.getRawQuery() == null && uri.getRawFragment() == null;
		} catch (URISyntaxException e) {
			return false;
		}
	}


	/**
	 * Parses an issuer.
	 *
	 * @param s The string, {@code null} if not specified.
	 *
	 * @return The issuer, {@code null} if not specified.
	 */
	public static Issuer parse(final String s) {
		if (s == null) {
			return null;
		}
		return new Issuer(s);
	}
}
