package com.nimbusds.openid.connect.provider.ciba.queue;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ciba.CIBARequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ciba.endpoint.InvocationWithTenantContext;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.InvocationContext;
import com.nimbusds.openid.connect.provider.spi.impl.common.Loggers;
import com.nimbusds.openid.connect.provider.spi.xdevice.CIBARequestHandler;
import com.nimbusds.openid.connect.provider.spi.xdevice.HintContext;
import com.nimbusds.openid.connect.provider.spi.xdevice.SubjectSessionContext;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;

/**
 * The pending CIBA authentication request queue.
 */
public class CIBARequestQueue implements CIBARequestHandler {
	
	
	/**
	 * The queue configuration file path, relative to the servlet context.
	 * Optional.
	 */
	public static final String CONFIG_FILE_PATH = "/WEB-INF/cibaRequestQueue.properties";
	
	
	/**
	 * The queue configuration.
	 */
	private CIBARequestQueueConfiguration config;
	
	
	/**
	 * The Infinispan name of the CIBA request queue map.
	 */
	public static final String MAP_NAME = "op." + "cibaRequestQueueMap";
	
	
	/**
	 * The maximum number of pending requests per subject in the queue.
	 */
	public static final int MAX_QUEUE_LENGTH_PER_SUBJECT = 2;
	
	
	/**
	 * The pending CIBA requests queue, keyed by the subject and an
	 * incremental integer.
	 */
	private Cache<CIBARequestRecipient,PendingCIBARequest> queue;

	
	/**
	 * The Infinispan cache workarounds.
	 */
	private CacheWorkArounds<CIBARequestRecipient,PendingCIBARequest> workArounds;
	
	
	/**
	 * The Infinispan cache map entry count resolver.
	 */
	private EntryCountResolver countResolver;

	
	@Override
	public void init(final InitContext initContext)
		throws Exception {
		
		Properties props = new Properties();
		InputStream inputStream = initContext.getResourceAsStream(CONFIG_FILE_PATH);
		
		// The configuration file is optional; when it is absent, defaults from an empty property
		// set apply.
		Loggers.MAIN.debug("[CQ1000] Loading {}: File {}found", CONFIG_FILE_PATH, inputStream != null ? "" : "not ");
		
		if (inputStream != null) {
			props.load(inputStream);
			Loggers.MAIN.debug("[CQ1001] Loaded {} properties: {}", CONFIG_FILE_PATH, props);
		}
		
		config = new CIBARequestQueueConfiguration(props);
		
		config.log();
		
		// When disabled, queue, workArounds and countResolver stay null; process() and poll() must
		// check config.enable before touching them.
		if (! config.enable) {
			return;
		}
		
		queue = initContext.getInfinispanCacheManager().getCache(MAP_NAME);
		
		workArounds = new CacheWorkArounds<>(queue, Loggers.MAIN);
		
		countResolver = new EntryCountResolver(queue);
		
		Loggers.MAIN.info("[CQ1002] CIBA request queue count strategy: {}", countResolver.getStrategy());
	}
	
	
	/**
	 * Returns {@code true} if the request queue is enabled.
	 *
	 * @return {@code true} if enabled, else {@code false}.
	 */
	@Override
	public boolean isEnabled() {
		
		// Throws NullPointerException if called before init(), since config is only assigned
		// there.
		return config.enable;
	}
	
	
	/**
	 * Returns the CIBA request queue configuration.
	 *
	 * @return The configuration, {@code null} if not initialised.
	 */
	public @Nullable CIBARequestQueueConfiguration getConfiguration() {
		
		return config;
	}
	
	
	/**
	 * Shuts down the CIBA request queue.
	 *
	 * @throws Exception On a shutdown error.
	 */
	public void shutdown()
		throws Exception {
		
		if (queue != null) {
			queue.shutdown();
		}
	}

	
	@Override
	public void process(final AccessToken callbackToken,
	                    final int expiresIn,
	                    final Subject resolvedSubject,
	                    final CIBARequest cibaRequest,
	                    final HintContext hintCtx,
	                    final ClientID clientID,
	                    final OIDCClientMetadata clientMetadata,
	                    final SubjectSessionContext sessionContext,
	                    final InvocationContext invocationCtx)
		throws GeneralException {
		
		if (! config.enable) {
			// Queue disabled
			return;
		}
		
		// This stays null when the login hint token carries no session ID, and such a request then
		// matches only polls that give no session key.
		Base64URL targetIdPApp_subSIDKey = null;
		
		if (hintCtx.getLoginHintTokenSessionID() != null) {
			SID subSID = new SID(hintCtx.getLoginHintTokenSessionID().getValue());
			targetIdPApp_subSIDKey = SIDGenerator.extractSIDKey(subSID);
		}
		
		// Create and queue the entry if there is slot available
		PendingCIBARequest request = PendingCIBARequest.from(
			cibaRequest,
			hintCtx.getLoginHintTokenData(),
			targetIdPApp_subSIDKey,
			new OIDCClientInformation(clientID, clientMetadata),
			expiresIn,
			callbackToken,
			config.requestParams);
		
		// The cast assumes every caller passes an InvocationWithTenantContext; any other context
		// causes a ClassCastException.
		InvocationWithTenantContext ctx = (InvocationWithTenantContext) invocationCtx;
		
		// Slots 1 to MAX_QUEUE_LENGTH_PER_SUBJECT are tried in order, and the first free one takes
		// the request. With a maximum of 2, a third pending request for the same subject and
		// tenant is rejected.
		for (int n=1; n <= MAX_QUEUE_LENGTH_PER_SUBJECT; n++) {
			
			CIBARequestRecipient testKey = new CIBARequestRecipient(resolvedSubject, n, ctx.getTenantID());
			
			// Must run before each cache access so that putIfAbsent sees the current state.
			workArounds.clearCacheIfStateless();
			// putIfAbsent claims a slot atomically, so two concurrent requests cannot take the
			// same slot. The entry expires after expiresIn seconds, which frees the slot without a
			// poll.
			if (queue.putIfAbsent(testKey, request, expiresIn, TimeUnit.SECONDS) == null) {
				ProviderLoggers.CIBA.debug("[CQ1010]{} Queued CIBA request: sub={} n={} client_id={}", LogUtils.log(ctx.getTenantID()), resolvedSubject, n, clientID);
				return; // Queued
			}
		}
		
		// Reaching here means every slot was taken, and the client gets access_denied.
		ProviderLoggers.CIBA.info("[CQ1011]{} Rejected CIBA request, queue for subject is full: sub={} client_id={}", LogUtils.log(ctx.getTenantID()), resolvedSubject, clientID);
		throw new GeneralException("Request queue for subject is full", OAuth2Error.ACCESS_DENIED);
	}
	
	
	/**
	 * Polls on behalf of a user. Returns the first queued request by
	 * creation time for the specified recipient. If a subject session 
	 * has also been specified, returns the first queued request for it,
	 * otherwise the first queued request regardless of session.
	 *
	 * @param subject                The subject of the pending CIBA 
	 *                               requests. Must not be {@code null}.
	 * @param subSIDKey_targetIdPApp Optional (non-unique) hash of the 
	 *                               targeted NIA application specific
	 *                               subject session identifier (SID),
	 *                               {@code null} if not specified.
	 * @param tenantID               The tenant ID, {@code null} if not
	 *                               specified.
	 *
	 * @return The oldest pending CIBA request, {@code null} if none.
	 */
	public @Nullable PendingCIBARequest poll(final Subject subject, 
				     final @Nullable Base64URL subSIDKey_targetIdPApp, 
				     final @Nullable TID tenantID) {
		
		if (! config.enable) {
			// Queue disabled
			return null;
		}
		
		// Slot numbers are kept as keys so the chosen request can be removed by its exact slot.
		Map<Integer, PendingCIBARequest> requests = new HashMap<>();
		
		for (int n=1; n <= MAX_QUEUE_LENGTH_PER_SUBJECT; n++) {
		
			// Get a queued request for the subject
			CIBARequestRecipient testKey = new CIBARequestRecipient(subject, n, tenantID);
			workArounds.clearCacheIfStateless();
			PendingCIBARequest request = queue.get(testKey);
			
			if (request != null) {
				requests.put(n, request);
			}
		}
		
		if (requests.isEmpty()) {
			// No requests
			return null;
		}
		
		Map.Entry<Integer, PendingCIBARequest> result;
		
		// With a session key, only requests targeting that session qualify, so null is returned
		// when other requests exist but none match.
		if (subSIDKey_targetIdPApp != null) {
			result = getOldestForSession(requests, subSIDKey_targetIdPApp);
		} else {
			result = getOldest(requests);
		}
		
		if (result == null) {
			return null;
		}

		// Remove and return the oldest
		this.queue.remove(new CIBARequestRecipient(subject, result.getKey(), tenantID));
		return result.getValue();
	}
	
	
	/**
	 * Returns the entry with the earliest creation time, or null for an empty map. On equal times,
	 * the entry seen first in HashMap iteration order wins.
	 */
	static Map.Entry<Integer, PendingCIBARequest> getOldest(final Map<Integer, PendingCIBARequest> requests) {
		
		Map.Entry<Integer, PendingCIBARequest> oldest = null;
		
		for (Map.Entry<Integer, PendingCIBARequest> en: requests.entrySet()) {
			if (oldest == null) {
				oldest = en;
			} else if (en.getValue().created().isBefore(oldest.getValue().created())) {
				oldest = en;
			}
		}
		
		return oldest;
	}
	
	
	/**
	 * Requests with a null session key never match, because equals is called on the non-null
	 * argument.
	 */
	static Map.Entry<Integer, PendingCIBARequest> getOldestForSession(final Map<Integer, PendingCIBARequest> requests, final Base64URL niaSubjectSIDKey) {
		
		Map<Integer, PendingCIBARequest> matches = new HashMap<>();
		
		for (Map.Entry<Integer, PendingCIBARequest> en: requests.entrySet()) {
			if (niaSubjectSIDKey.equals(en.getValue().niaSubjectSIDKey())) {
				matches.put(en.getKey(), en.getValue());
			}
		}
		
		return getOldest(matches);
	}
}
