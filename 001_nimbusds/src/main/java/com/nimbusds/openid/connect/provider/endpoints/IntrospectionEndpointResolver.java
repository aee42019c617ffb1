package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Resolver for the token introspection endpoint (RFC 7662).
 */
public interface IntrospectionEndpointResolver {


	/**
	 * Resolves the token introspection endpoint URI.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The token introspection endpoint URI.
	 */
	URI resolveIntrospectionEndpointURI(final Issuer issuer);
}
