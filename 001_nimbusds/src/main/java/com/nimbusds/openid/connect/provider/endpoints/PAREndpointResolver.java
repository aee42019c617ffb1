package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

/**
 * Resolver for the pushed authorisation request (PAR) endpoint (RFC 9126).
 */
public interface PAREndpointResolver {


	/**
	 * Resolves the PAR endpoint URI.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The PAR endpoint URI.
	 */
	URI resolvePAREndpointURI(final Issuer issuer);
}
