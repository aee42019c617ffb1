package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Resolver for the client registration endpoint (RFC 7591). The
 * registration URI of each client is the endpoint URI with the client ID
 * appended as a path element.
 */
public interface RegistrationEndpointResolver {


	/**
	 * Resolves the client registration endpoint URI.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The client registration endpoint URI.
	 */
	URI resolveRegistrationEndpointURI(final Issuer issuer);
}
