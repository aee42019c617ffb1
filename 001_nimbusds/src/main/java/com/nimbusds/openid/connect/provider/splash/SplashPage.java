package com.nimbusds.openid.connect.provider.splash;

import java.net.URI;
import java.text.ParseException;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Splash page.
 */
@Immutable
public final class SplashPage {
	
	
	/**
	 * URN for default inline splash page.
	 */
	public static final SplashPage DEFAULT = new SplashPage(URI.create("urn:c2id:splash_page:default"));
	
	
	/**
	 * URN for blank inline splash page.
	 */
	public static final SplashPage BLANK = new SplashPage(URI.create("urn:c2id:splash_page:blank"));
	
	
	/**
	 * URN for OpenID Provider metadata splash page.
	 */
	public static final SplashPage OP_METADATA = new SplashPage(URI.create("urn:c2id:splash_page:op_metadata"));
	
	
	/**
	 * The page URI.
	 */
	private final URI uri;
	
	
	/**
	 * Creates a new splash page.
	 *
	 * @param uri The URI. Must not be {@code null}.
	 */
	private SplashPage(final URI uri) {
		// The constructor is private: pages are either the three URN constants or HTTP(S) URIs
		// built by parse.
		Objects.requireNonNull(uri);
		this.uri = uri;
	}
	
	
	/**
	 * Returns the page URI.
	 *
	 * @return The URI.
	 */
	public URI getURI() {
		return uri;
	}
	
	
	/**
	 * Parses a splash page.
	 *
	 * @param uri The URI. Must be HTTPS, HTTP or a supported {@code urn}.
	 *            Must not be {@code null}.
	 *
	 * @return The splash page.
	 *
	 * @throws ParseException On an unsupported URN or URI scheme.
	 */
	public static SplashPage parse(final URI uri)
					throws ParseException {
		// URNs must match one of the constants exactly, and parse returns that same shared
		// instance, so identity comparison works for them.
		if ("urn".equals(uri.getScheme())) {
			if (DEFAULT.getURI().equals(uri)) {
				return DEFAULT;
			} else if (BLANK.getURI().equals(uri)) {
				return BLANK;
			} else if (OP_METADATA.getURI().equals(uri)) {
				return OP_METADATA;
			} else {
				// The offset 0 carries no position; the whole URI is rejected.
				throw new ParseException("Unsupported splash page URN: " + uri, 0);
			}
		}
		
		if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
			return new SplashPage(uri);
		}
		
		// A relative URI has a null scheme and ends up here.
		throw new ParseException("Unsupported or missing URI scheme: " + uri, 0);
	}
}
