package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Resolver for the token endpoint.
 */
public interface TokenEndpointResolver {


	/**
	 * Resolves the token endpoint URI.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The token endpoint URI.
	 */
	URI resolveTokenEndpointURI(final Issuer issuer);
}
