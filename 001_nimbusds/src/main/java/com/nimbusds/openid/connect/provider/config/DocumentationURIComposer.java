package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Composes links into the configuration documentation of the OpenID
 * Provider, for the {@code error_uri} of configuration error responses.
 */
@ThreadSafe
public final class DocumentationURIComposer {


	/**
	 * The base URI of the documentation of the OpenID Provider
	 * configuration properties. The property name is appended as the
	 * fragment.
	 */
	private static final URI CONFIG_DOCS_BASE_URI = URI.create("https://vendor.example/docs/config/op");


	/**
	 * Composes the documentation URI for the specified OpenID Provider
	 * configuration property.
	 *
	 * @param propertyName The property name, e.g. {@code op.issuer}.
	 *                     May be {@code null}.
	 *
	 * @return The documentation URI, {@code null} if the property name
	 *         isn't an OpenID Provider one.
	 */
	public static @Nullable URI forConfigPropertyName(final @Nullable String propertyName) {

		// Names outside the OpenID Provider prefix get no link. A name with leading whitespace
		// also fails here, because the trim comes after this check.
		if (StringUtils.isBlank(propertyName) || ! propertyName.startsWith(Configuration.PREFIX)) {
			return null;
		}

		// Strip any numbered suffix of a multi-value property, e.g. op.x.apiAccessTokenSHA256.1
		String name = propertyName.trim().replaceAll("\\.[0-9]+$", "");

		try {
			return new URI(
				CONFIG_DOCS_BASE_URI.getScheme(),
				CONFIG_DOCS_BASE_URI.getAuthority(),
				CONFIG_DOCS_BASE_URI.getPath(),
				null,
				name);
		} catch (URISyntaxException e) {
			// Callers get no link rather than an exception.
			return null;
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private DocumentationURIComposer() {}
}
