package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolver for the CIBA authentication endpoint.
 */
public interface CIBAEndpointResolver {


	/**
	 * Resolves the CIBA authentication endpoint URI.
	 *
	 * @param issuer The issuer, used to resolve paths relative to the
	 *               issuer. Must not be {@code null}.
	 *
	 * @return The CIBA authentication endpoint URI, {@code null} to
	 *         indicate that CIBA (Client Initiated Backchannel
	 *         Authentication) is not supported.
	 */
	@Nullable URI resolveCIBAEndpointURI(final Issuer issuer);
}
