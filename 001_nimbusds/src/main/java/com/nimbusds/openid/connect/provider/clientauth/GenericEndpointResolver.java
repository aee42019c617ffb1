package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;
import java.util.Set;

/**
 * Resolves the URI of an endpoint that authenticates clients, for the
 * accepted audience values of JWT client authentication
 * ({@code client_secret_jwt}, {@code private_key_jwt}).
 */
public interface GenericEndpointResolver {


	/**
	 * Resolves the URI of the endpoint for the specified issuer.
	 *
	 * @param issuer The issuer. Must not be {@code null}.
	 *
	 * @return The endpoint URI.
	 */
	URI resolveEndpointURI(final Issuer issuer);


	/**
	 * Resolves extra URIs accepted as JWT client authentication audience
	 * at the endpoint, for the specified issuer.
	 *
	 * @param issuer The issuer. Must not be {@code null}.
	 *
	 * @return The extra audience URIs, empty set if none.
	 */
	Set<URI> resolveExtraAudienceURIsForJWTAuth(final Issuer issuer);
}
