/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.token;


import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.Immutable;

import com.nimbusds.oauth2.sdk.ParseException;


/**
 * Token type URI (RFC 8693, section 3; OpenID Connect Native SSO).
 */
@Immutable
public final class TokenTypeURI implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * OAuth 2.0 access token.
	 */
	public static final TokenTypeURI ACCESS_TOKEN = create("urn:ietf:params:oauth:token-type:access_token");


	/**
	 * OAuth 2.0 refresh token.
	 */
	public static final TokenTypeURI REFRESH_TOKEN = create("urn:ietf:params:oauth:token-type:refresh_token");


	/**
	 * OpenID Connect ID token.
	 */
	public static final TokenTypeURI ID_TOKEN = create("urn:ietf:params:oauth:token-type:id_token");


	/**
	 * Base64url-encoded SAML 1.1 assertion.
	 */
	public static final TokenTypeURI SAML1 = create("urn:ietf:params:oauth:token-type:saml1");


	/**
	 * Base64url-encoded SAML 2.0 assertion.
	 */
	public static final TokenTypeURI SAML2 = create("urn:ietf:params:oauth:token-type:saml2");


	/**
	 * JSON Web Token.
	 */
	public static final TokenTypeURI JWT = create("urn:ietf:params:oauth:token-type:jwt");


	/**
	 * Device secret (OpenID Connect Native SSO for Mobile Apps).
	 */
	public static final TokenTypeURI DEVICE_SECRET = create("urn:x-oath:params:oauth:token-type:device-secret");


	/**
	 * The URI.
	 */
	private final URI uri;


	/**
	 * Creates a new token type URI.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 */
	private TokenTypeURI(final URI uri) {
		this.uri = uri;
	}


	/**
	 * Creates a constant.
	 */
	private static TokenTypeURI create(final String s) {
		return new TokenTypeURI(URI.create(s));
	}


	/**
	 * Returns the URI.
	 *
	 * @return The URI.
	 */
	public URI getURI() {
		return uri;
	}


	/**
	 * Returns the URI string.
	 */
	@Override
	public String toString() {
		return uri.toString();
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof TokenTypeURI && uri.equals(((TokenTypeURI) o).uri);
	}


	@Override
	public int hashCode() {
		return uri.hashCode();
	}


	/**
	 * Parses a token type URI.
	 *
	 * @param s The URI string. Must not be {@code null}.
	 *
	 * @return The token type URI, a constant for a standard one.
	 *
	 * @throws ParseException If the string is not a URI.
	 */
	public static TokenTypeURI parse(final String s)
		throws ParseException {
		if (s == null || s.isBlank()) {
			throw new ParseException("Null or blank token type URI");
		}
		for (TokenTypeURI t: new TokenTypeURI[]{ACCESS_TOKEN, REFRESH_TOKEN, ID_TOKEN, SAML1, SAML2, JWT, DEVICE_SECRET}) {
			if (t.toString().equals(s)) {
				return t;
			}
		}
		try {
			return new TokenTypeURI(new URI(s));
		} catch (URISyntaxException e) {
			throw new ParseException("Illegal token type URI: " + s, e);
		}
	}
}
