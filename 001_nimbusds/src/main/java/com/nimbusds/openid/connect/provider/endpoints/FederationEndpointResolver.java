package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Resolver for the OpenID Federation explicit client registration
 * endpoint.
 */
public interface FederationEndpointResolver {


	/**
	 * Resolves the federation client registration endpoint URI.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The federation client registration endpoint URI.
	 */
	URI resolveFederationRegistrationEndpoint(final Issuer issuer);
}
