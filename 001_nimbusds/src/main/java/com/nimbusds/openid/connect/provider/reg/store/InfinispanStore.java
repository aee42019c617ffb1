package com.nimbusds.openid.connect.provider.reg.store;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.reg.ClientInformationAppender;
import com.nimbusds.openid.connect.provider.reg.ClientRegistrationURIComposer;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.marshall.Marshaller;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan-based client metadata store.
 */
@ThreadSafe
public class InfinispanStore implements TestableClientStore {
	
	
	/**
	 * The Infinispan cache name for client information (registrations).
	 */
	public static final String CLIENT_REG_MAP_NAME = "clients.registrationsMap";
	
	
	/**
	 * The Infinispan cache name for remote JWK sets of clients.
	 */
	public static final String CLIENT_JWK_SET_CACHE_NAME = "clients.remoteJWKSetCache";
	
	
	/**
	 * The Infinispan cache name for remote request JWT claims.
	 */
	public static final String CLIENT_REQUEST_OBJ_CACHE_NAME = "clients.remoteRequestJWTClaimsCache";
	
	
	/**
	 * The client registration URI composer.
	 */
	private final ClientRegistrationURIComposer uriComposer;
	
	
	/**
	 * The cache manager.
	 */
	private final EmbeddedCacheManager cacheManager;
	
	
	/**
	 * The client registrations cache.
	 */
	private Cache<ClientIDWithTID, OIDCClientInformation> registrationMap;
	
	
	/**
	 * The remote JWK set cache.
	 */
	private Cache<ClientIDWithTID, JWKSet> remoteJWKSetCache;
	
	
	/**
	 * The cache for request JWT claims obtained from request_uri.
	 */
	private Cache<RequestJWTURI, RequestJWTClaims> requestJWTClaimsCache;

	
	/**
	 * Client info store work arounds.
	 */
	private CacheWorkArounds<ClientIDWithTID,OIDCClientInformation> registrationMapWorkArounds;
	
	
	/**
	 * Remote JWK set cache work arounds.
	 */
	private CacheWorkArounds<ClientIDWithTID,JWKSet> remoteJWKSetCacheWorkArounds;
	
	
	/**
	 * Remote request JWT claims cache work arounds.
	 */
	private CacheWorkArounds<RequestJWTURI,RequestJWTClaims> remoteRequestJWTClaimsCacheWorkArounds;
	
	
	/**
	 * Codec for client secrets.
	 */
	private ClientSecretCodecWrapper clientSecretStoreCodec;

	
	/**
	 * Creates a new Infinispan client store.
	 *
	 * @param uriComposer  The client registration URI composer. Must not
	 *                     be {@code null}.
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public InfinispanStore(final ClientRegistrationURIComposer uriComposer,
			       final EmbeddedCacheManager cacheManager) {
	
		this.uriComposer = Objects.requireNonNull(uriComposer);
		this.cacheManager = Objects.requireNonNull(cacheManager);

		// Obtain client registration cache
		registrationMap = cacheManager.getCache(CLIENT_REG_MAP_NAME);

		// Obtain remote JWK set and request JWT cache
		remoteJWKSetCache = cacheManager.getCache(CLIENT_JWK_SET_CACHE_NAME);
		requestJWTClaimsCache = cacheManager.getCache(CLIENT_REQUEST_OBJ_CACHE_NAME);

		// Runs before any work-around or monitor is set up, so a store whose marshaller cannot
		// handle the cached types fails construction with a StoreException instead of failing on
		// first write.
		ensureClassesAreMarshallable();

		// Enable stale entry workarounds for stateless caches
		registrationMapWorkArounds = new CacheWorkArounds<>(registrationMap);
		remoteJWKSetCacheWorkArounds = new CacheWorkArounds<>(remoteJWKSetCache);
		remoteRequestJWTClaimsCacheWorkArounds = new CacheWorkArounds<>(requestJWTClaimsCache);

		// Get cache entry count by best strategy according to capabilities
		EntryCountResolver regCountResolver = new EntryCountResolver(registrationMap);
		EntryCountResolver cachedJWKSetCountResolver = new EntryCountResolver(remoteJWKSetCache);
		EntryCountResolver cachedRequestJWTCountResolver = new EntryCountResolver(requestJWTClaimsCache);

		// Entry count strategy
		ProviderLoggers.MAIN.info("[OP0135] Client registry entry count strategy: {}", regCountResolver.getStrategy());
		ProviderLoggers.MAIN.info("[OP0136] Client JWK set cache entry count strategy: {}", cachedJWKSetCountResolver.getStrategy());
		ProviderLoggers.MAIN.info("[OP0137] Request JWT cache entry count strategy: {}", cachedRequestJWTCountResolver.getStrategy());

		// Register entry count monitors
		MonitorRegistries.registerEntryCountGauge("clientStore.numRegistrations", regCountResolver::getCount);
		MonitorRegistries.registerEntryCountGauge("clientStore.numCachedRemoteJWKSets", cachedJWKSetCountResolver::getCount);
		MonitorRegistries.registerEntryCountGauge("clientStore.numCachedRemoteRequestObjects", cachedRequestJWTCountResolver::getCount);

		// Must be assigned before any add, get or update call, since every read and write of a
		// registration passes its secret through this codec.
		clientSecretStoreCodec = ClientSecretCodecWrapper.load();
	}


	/**
	 * Ensures the custom object classes are properly registered with the
	 * marshaller if present.
	 *
	 * @throws StoreException If a custom object class is not properly
	 *                        registered.
	 */
	private void ensureClassesAreMarshallable()
		throws StoreException {

		Marshaller marshaller = cacheManager.getCacheManagerConfiguration().serialization().marshaller();
		// With no marshaller configured there is nothing to probe, so the check passes silently.
		if (marshaller == null) {
			return;
		}

		// Check serialisation of custom object classes
		List<Object> testObjects = Arrays.asList(
			new ClientID("test-client"),
			new OIDCClientInformation(
				new ClientID("test-client"),
				new Date(),
				new OIDCClientMetadata(),
				new Secret()),
			new JWKSet(),
			new RequestJWTURI(URI.create("https://example.com/request.jwt")),
			new RequestJWTClaims(
				new ClientID("test-client"),
				new JWTClaimsSet.Builder().build(),
				"test",
				null,
				null
			)
		);

		try {
			for (Object o: testObjects) {
				if (! marshaller.isMarshallable(o)) {
					String msg = "Infinispan externalizer for " + o.getClass() + " not registered or incorrectly registered";
					Loggers.MAIN_LOG.fatal("[OP0160] {}", msg);
					throw new StoreException(msg);
				}
			}

		} catch (Exception e) {

			// Keeps the specific "not registered" StoreException intact, while any other exception
			// thrown by the marshaller probe is wrapped with its cause.
			if (e instanceof StoreException) {
				throw (StoreException)e;
			}

			// Rethrow
			throw new StoreException(e.getMessage(), e);
		}
	}


	@Override
	public Cache<ClientIDWithTID,OIDCClientInformation> getClientRegistrationMap() {
		
		return registrationMap;
	}


	/**
	 * Removes URI to client registration endpoint from
	 * {@link OIDCClientInformation}.
	 */
	private static OIDCClientInformation removeRegistrationURI(final OIDCClientInformation clientInfo) {

		return new OIDCClientInformation(
			clientInfo.getID(),
			clientInfo.getIDIssueDate(),
			clientInfo.getOIDCMetadata(),
			clientInfo.getSecret(),
			null, // registration URI
			clientInfo.getRegistrationAccessToken());
	}


	@Override
	public boolean add(final OIDCClientInformation info, final JWKSet remoteClientJWKSet, final TenantContext tenantCtx) {
		
		// Encode client secret before adding to data store or cache
		OIDCClientInformation infoToStore = clientSecretStoreCodec.encodeClientSecret(info, tenantCtx);

		// Don't store client registration URI
		infoToStore = removeRegistrationURI(infoToStore);
		
		// Enforce distributed map
		registrationMapWorkArounds.clearCacheIfStateless();

		// Registrations are keyed by client ID plus tenant ID, so the same client ID may exist
		// once per tenant without collision.
		ClientIDWithTID key = new ClientIDWithTID(infoToStore.getID(), tenantCtx.getTenantID());
		// putIfAbsent makes a duplicate add return false without overwriting, and the JWK set
		// below is then not cached either.
		if (registrationMap.putIfAbsent(key, infoToStore) != null) {
			// Client already exists
			return false;
		}
		
		if (remoteClientJWKSet != null) {
			// putForExternalRead does not overwrite an existing cached JWK set, unlike the plain
			// put used in cacheJWKSet.
			remoteJWKSetCache.putForExternalRead(key, remoteClientJWKSet);
		}
		
		return true;
	}


	@Override
	public OIDCClientInformation get(final ClientID clientID, final TenantContext tenantCtx) {
		
		// Enforce distributed map
		registrationMapWorkArounds.clearCacheIfStateless();

		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());

		OIDCClientInformation info = registrationMap.get(key);
		// The registration URI is never stored, so it is rebuilt on every read from the tenant
		// issuer; a null result from the map is passed on to the composer and codec unchanged.
		info = uriComposer.recreateURI(info, tenantCtx.getIssuer());

		return clientSecretStoreCodec.decodeClientSecret(info, tenantCtx);
	}


	@Override
	public void getAll(final TenantContext tenantCtx, final ClientInformationAppender appender) {
		// Enforce distributed map
		registrationMapWorkArounds.clearCacheIfStateless();

		CloseableIterator<Map.Entry<ClientIDWithTID, OIDCClientInformation>> it = registrationMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ClientIDWithTID, OIDCClientInformation> entry = it.next();
			TID tenantID = entry.getKey().getTenantID();

			OIDCClientInformation info = entry.getValue();
			// Runs for every entry before the tenant filter below, including entries later
			// skipped.
			info = uriComposer.recreateURI(info, tenantCtx.getIssuer());

			// Entries stored without a tenant ID are returned to every caller, whatever tenant
			// context it passes.
			if (tenantID != null) {
				// Only entries of the requested tenant
				if (tenantID.equals(tenantCtx.getTenantID())) {
					info = clientSecretStoreCodec.decodeClientSecret(info, tenantCtx);
					appender.append(info);
				}
			} else {
				info = clientSecretStoreCodec.decodeClientSecret(info, tenantCtx);
				appender.append(info);
			}
		}
		// Not reached if the appender or codec throws, so the iterator is left open in that case.
		it.close();
	}


	@Override
	public boolean update(final OIDCClientInformation info, @Nullable final JWKSet remoteClientJWKSet, final TenantContext tenantCtx) {

		ClientIDWithTID key = new ClientIDWithTID(info.getID(), tenantCtx.getTenantID());
		
		// Encode client secret before adding to data store / cache
		OIDCClientInformation infoToStore = clientSecretStoreCodec.encodeClientSecret(info, tenantCtx);

		// Don't store client registration URI
		infoToStore = removeRegistrationURI(infoToStore);

		// Delete any cached remote JWK set and request JWTs
		deleteCachedJWKSet(info.getID(), tenantCtx);
		// Must run before the replace below: it looks up the stored registration's request object
		// URIs, so running it afterwards would remove the new URIs' entries instead of the old
		// ones.
		deleteCachedRequestJWTClaims(info.getID(), tenantCtx.getTenantID());
		
		// Enforce distributed map
		registrationMapWorkArounds.clearCacheIfStateless();
		
		// replace only succeeds for an existing key, so update never creates a client.
		if (registrationMap.replace(key, infoToStore) == null) {
			// Client doesn't exist
			return false;
		}
		
		if (remoteClientJWKSet != null) {
			remoteJWKSetCache.putForExternalRead(key, remoteClientJWKSet);
		}
		
		return true;
	}


	@Override
	public boolean updateClientSecret(final ClientID clientID, @Nullable final Secret secret, final TenantContext tenantCtx) {

		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());

		registrationMapWorkArounds.clearCacheIfStateless();

		// The stored secret is still encoded here; it is replaced outright rather than decoded, so
		// only the new secret goes through the codec.
		OIDCClientInformation info = registrationMap.get(key);
		if (info == null) {
			return false;
		}

		// Replace client secret in client info metadata before encoding
		info = new OIDCClientInformation(
				clientID,
				info.getIDIssueDate(),
				info.getOIDCMetadata(),
				secret,
				null, // registration URI
				info.getRegistrationAccessToken());

		OIDCClientInformation infoToStore = clientSecretStoreCodec.encodeClientSecret(info, tenantCtx);

		// get followed by put is not atomic, so an update between the two calls is overwritten.
		registrationMap.put(key, infoToStore);

		return true;
	}


	@Override
	public boolean delete(final ClientID clientID, final TenantContext tenantCtx) {

		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		

		deleteCachedJWKSet(clientID, tenantCtx);
		// Runs before the registration is removed because it reads the request object URIs from
		// the stored registration; after removal it would find nothing.
		deleteCachedRequestJWTClaims(clientID, tenantCtx.getTenantID());

		registrationMapWorkArounds.clearCacheIfStateless();

		return registrationMap.remove(key) != null;
	}


	@Override
	public void cacheJWKSet(final ClientID clientID, final JWKSet jwkSet, final TenantContext tenantCtx) {

		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());

		// Caching a JWK set for an unknown client is silently ignored.
		if (! registrationMap.containsKey(key)) {
			// Client doesn't exist
			return;
		}
		
		remoteJWKSetCache.put(key, jwkSet);
	}


	@Nullable
	@Override
	public JWKSet getCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx) {

		remoteJWKSetCacheWorkArounds.clearCacheIfStateless();
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		return remoteJWKSetCache.get(key);
	}


	@Override
	public void deleteCachedJWKSet(final ClientID clientID, final TenantContext tenantCtx) {

		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantCtx.getTenantID());
		remoteJWKSetCache.remove(key);
	}


	@Override
	public void cacheRequestJWTClaims(final URI requestURI, final RequestJWTClaims requestJWTClaims, final long lifetimeSeconds) {

		ClientIDWithTID key = new ClientIDWithTID(requestJWTClaims.getClientID(), requestJWTClaims.getTenantID());
		// Claims are cached only for a client that exists, whatever the lifetime.
		if (! registrationMap.containsKey(key)) {
			// client doesn't exist
			return;
		}

		// Keyed by request URI only, not by client or tenant, so a second put for the same URI
		// overwrites the first.
		requestJWTClaimsCache.put(new RequestJWTURI(requestURI), requestJWTClaims, lifetimeSeconds, TimeUnit.SECONDS);
	}


	@Override
	public RequestJWTClaims getCachedRequestJWTClaims(final URI requestURI) {

		RequestJWTURI key = new RequestJWTURI(requestURI);

		remoteRequestJWTClaimsCacheWorkArounds.clearCacheIfStateless();

		RequestJWTClaims value = requestJWTClaimsCache.get(key);
		if (value == null) {
			return null;
		}

		// Check fragment
		if (requestURI.getFragment() == null && value.getFragment() == null) {
			return value;
		}

		if (requestURI.getFragment() != null && requestURI.getFragment().equals(value.getFragment())) {
			return value;
		}

		// Request URI fragment mismatch with target claims
		return null;
	}


	@Override
	public RequestJWTClaims removeCachedRequestJWTClaims(final URI requestURI) {

		// Goes through the fragment check, so a URI with a mismatching fragment returns null and
		// leaves the entry in place.
		RequestJWTClaims jwtClaimsSet = getCachedRequestJWTClaims(requestURI);

		if (jwtClaimsSet == null) {
			return null;
		}

		RequestJWTURI key = new RequestJWTURI(requestURI);
		requestJWTClaimsCache.remove(key);
		return jwtClaimsSet;
	}


	@Override
	public void deleteCachedRequestJWTClaims(final ClientID clientID, @Nullable final TID tenantID) {

		// Delete any cached request JWTs associated with the client ID
		ClientIDWithTID key = new ClientIDWithTID(clientID, tenantID);
		OIDCClientInformation info = registrationMap.get(key);
		// Only URIs listed in the client's current metadata are cleared; cached claims under other
		// URIs for this client remain until they expire.
		if (info == null || info.getOIDCMetadata().getRequestObjectURIs() == null) {
			return;
		}

		for (URI requestURI : info.getOIDCMetadata().getRequestObjectURIs()) {
			RequestJWTURI uriKey = new RequestJWTURI(requestURI);
			requestJWTClaimsCache.remove(uriKey);
		}
	}


	@Override
	public void clear(@Nullable final TID tenantID) {

		final boolean isMultiTenant = tenantID != null;

		if (isMultiTenant) {
			// Remove only the entries of the given tenant
			registrationMap.keySet().removeIf(key -> tenantID.equals(key.getTenantID()));

			remoteJWKSetCache.keySet().removeIf(key -> tenantID.equals(key.getTenantID()));

			// Request claims are keyed by URI, so tenant matching has to go through the values
			// instead of the keys.
			requestJWTClaimsCache.values().removeIf(claims -> tenantID.equals(claims.getTenantID()));
		} else {
			registrationMap.clear();
			remoteJWKSetCache.clear();
			requestJWTClaimsCache.clear();
		}
	}


	@Override
	public void shutdown() {
		// Nothing to do here
	}
}
