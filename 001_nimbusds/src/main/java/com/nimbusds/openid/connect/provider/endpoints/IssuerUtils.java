package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Issuer URI utilities, for composing the OpenID Provider endpoint URIs.
 */
public final class IssuerUtils {


	/**
	 * Appends the specified path to the issuer URI. A trailing slash of
	 * the issuer is dropped, and a leading slash is added to the path if
	 * missing. For example, {@code https://openid.example.com/t1} with
	 * {@code /token} gives {@code https://openid.example.com/t1/token}.
	 *
	 * @param issuer The issuer. Must not be {@code null}.
	 * @param path   The path to append. Must not be {@code null}.
	 *
	 * @return The resulting URI.
	 *
	 * @throws IllegalArgumentException If the resulting URI is illegal.
	 */
	public static URI appendPath(final Issuer issuer, final String path) {

		String base = issuer.getValue();

		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}

		// An empty path returns the issuer without its trailing slash.
		if (path.isEmpty()) {
			return URI.create(base);
		}

		return URI.create(base + (path.startsWith("/") ? path : "/" + path));
	}


	/**
	 * Makes the specified URI absolute. Absolute URIs are returned
	 * unchanged, relative URIs are appended to the issuer.
	 *
	 * @param issuer The issuer. Must not be {@code null}.
	 * @param uri    The URI, absolute or relative to the issuer,
	 *               {@code null} if not specified.
	 *
	 * @return The absolute URI, {@code null} if not specified.
	 */
	public static @Nullable URI makeAbsolute(final Issuer issuer, final @Nullable URI uri) {

		if (uri == null) {
			return null;
		}

		if (uri.isAbsolute()) {
			return uri;
		}

		// Both "token" and "/token" land under the issuer path. URI.resolve would place "/token"
		// at the host root instead.
		return appendPath(issuer, uri.toString());
	}


	/**
	 * Prevents instantiation.
	 */
	private IssuerUtils() {}
}
