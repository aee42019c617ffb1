package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.oauth2.sdk.util.URIUtils;

import java.net.URI;

/**
 * Redirect URI for OpenID Connect dynamic client registration classifier.
 */
public enum RedirectURIType {


	/**
	 * Web client redirect URI with a http scheme and non-localhost host.
	 */
	HTTP_HOST,


	/**
	 * Web client redirect URI with a https scheme and non-localhost host.
	 */
	HTTPS_HOST,


	/**
	 * Native client redirect URI with a http scheme and localhost host.
	 */
	HTTP_LOCALHOST,


	/**
	 * Native client redirect URI with a https scheme and localhost host.
	 */
	HTTPS_LOCALHOST,


	/**
	 * Native client redirect URI with a custom scheme, for example
	 * com.example:/redirect.
	 */
	CUSTOM_SCHEME,


	/**
	 * Illegal redirect URI.
	 */
	ILLEGAL;
	
	
	/**
	 * Detects the type of a redirect URI for OpenID Connect dynamic
	 * client registration.
	 *
	 * @param redirectURI The redirect URI. Must not be {@code null}.
	 *
	 * @return The matching redirect URI type.
	 */
	static RedirectURIType detect(final URI redirectURI) {

		// The scheme is compared case-insensitively, so "HTTP" and "Https" are classified too.
		if ("http".equalsIgnoreCase(redirectURI.getScheme())) {

			// An http(s) URI without a parsable host, such as http:/path, cannot be reached and
			// counts as illegal.
			if (redirectURI.getHost() == null) {
				return RedirectURIType.ILLEGAL;
			}
			
			return URIUtils.isLocalHost(redirectURI) ? RedirectURIType.HTTP_LOCALHOST : RedirectURIType.HTTP_HOST;

		} else if ("https".equalsIgnoreCase(redirectURI.getScheme())) {

			if (redirectURI.getHost() == null) {
				return RedirectURIType.ILLEGAL;
			}
			
			if (URIUtils.isLocalHost(redirectURI)) {
				return RedirectURIType.HTTPS_LOCALHOST;
			}

			return HTTPS_HOST;

		} else {
			// Any other scheme, or a relative URI with a null scheme, is treated as custom here;
			// callers must reject relative URIs themselves.
			return CUSTOM_SCHEME;
		}
	}
}
