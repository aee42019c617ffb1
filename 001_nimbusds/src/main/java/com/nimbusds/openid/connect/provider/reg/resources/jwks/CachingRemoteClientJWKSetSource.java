package com.nimbusds.openid.connect.provider.reg.resources.jwks;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteClientResourceRetriever;
import com.nimbusds.openid.connect.provider.reg.store.JWKSetCache;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Caching source of the JWK sets that clients publish at their
 * {@code jwks_uri}, retrieved with the per-tenant resource retriever
 * configuration. A JWK set is retrieved once and then served from the
 * cache, until a refresh is forced, for example when a client signs with a
 * key not found in the cached set (key rotation).
 */
@ThreadSafe
public class CachingRemoteClientJWKSetSource implements RemoteClientJWKSetSource {
	
	
	/**
	 * The JWK set cache.
	 */
	private final JWKSetCache cache;
	
	
	/**
	 * Creates a new caching remote client JWK set source.
	 *
	 * @param cache The JWK set cache. Must not be {@code null}.
	 */
	public CachingRemoteClientJWKSetSource(final JWKSetCache cache) {
		this.cache = Objects.requireNonNull(cache);
	}
	
	
	/**
	 * {@inheritDoc}
	 *
	 * <p>The JWK set is taken from the cache, or else retrieved from the
	 * client's {@code jwks_uri} and cached. Only the public keys of the
	 * retrieved set are kept.
	 */
	@Override
	public JWKSet getRemoteJWKSet(final ClientID clientID,
				      final URI jwkSetURI,
				      final boolean forceRefresh,
				      final TenantContext tenantCtx)
		throws IOException {
		
		// A forced refresh skips only the cache read. The retrieved set still overwrites the
		// cached one.
		if (! forceRefresh) {
			JWKSet cached = cache.getCachedJWKSet(clientID, tenantCtx);
			if (cached != null) {
				return cached;
			}
		}
		
		// Built on each call from the tenant's current configuration, so timeout changes apply to
		// the next retrieval.
		RemoteClientResourceRetriever retriever = new RemoteClientResourceRetriever(
			ClientRegistryConfiguration.from(tenantCtx).resourceRetriever);
		
		// Private key parts are dropped. A failed retrieval throws IOException and leaves the
		// cache unchanged.
		JWKSet jwkSet = retriever.retrieveJWKSet(jwkSetURI).toPublicJWKSet();
		
		ProviderLoggers.REGISTRATION.debug("[OP5021]{} Retrieved JWK set with {} keys for client {} from {}",
			LogUtils.log(tenantCtx), jwkSet.size(), clientID, jwkSetURI);
		
		// Per JWKSetCache this has no effect for an unregistered client; the set is returned
		// either way.
		cache.cacheJWKSet(clientID, jwkSet, tenantCtx);
		
		return jwkSet;
	}
}
