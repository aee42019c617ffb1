package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;

/**
 * Read-only access to the registered OpenID Connect clients, together with
 * the caches of client resources obtained from remote URLs: the request JWT
 * claims from {@code request_uri} and the JWK sets from {@code jwks_uri}.
 */
public interface ExtendedReadOnlyClientRegistry extends ReadOnlyClientRegistry {
	
	
	/**
	 * Returns the cache for request JWT claims obtained from a request
	 * URI.
	 *
	 * @return The request JWT claims cache.
	 */
	RequestJWTClaimsCache getRequestJWTClaimsCache();
	
	
	/**
	 * Returns the source of the client JWK sets published at a
	 * {@code jwks_uri}.
	 *
	 * @return The remote client JWK set source.
	 */
	RemoteClientJWKSetSource getRemoteClientJWKSetSource();
}
