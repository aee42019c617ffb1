/*
 * Collects the claims asked for about one subject from pluggable claims sources, and is itself
 * exposed as an AdvancedClaimsSource. One of the init methods must run first, because it sets the
 * source set and builds the ClaimsSourceResolver that maps claim names to enabled sources. For
 * each request, getClaims asks the resolver which source serves which requested names, then calls
 * each source. It merges their UserInfo results into one object, and the retrieval timer measures
 * the whole collection.
 */
package com.nimbusds.openid.connect.provider.claims;

import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSourceRequestContext;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Claims collector and resolver. Looks up the claims in pluggable claims
 * sources, see {@link ClaimsSource} and {@link AdvancedClaimsSource}.
 *
 * <p>Thread-safe.
 */
@ThreadSafe
public class ClaimsCollector implements AdvancedClaimsSource {


	/**
	 * The initialised claims sources.
	 */
	private Set<CommonClaimsSource> sources;


	/**
	 * The claims source resolver.
	 */
	private ClaimsSourceResolver sourceResolver;


	/**
	 * Optional consumer of the claims source request context for debug
	 * purposes.
	 */
	private @Nullable Consumer<ClaimsSourceRequestContext> debugClaimsRequestCxtConsumer;


	/**
	 * The retrieval timer.
	 */
	private final Timer retrievalTimer = new Timer();
	
	
	/**
	 * Gets the sources from ClaimsSourceLoader, which has already initialised each of them; if any
	 * source fails to initialise, the loader's StoreException propagates from here.
	 */
	@Override
	public void init(final InitContext initContext) {
	
		ClaimsSourceLoader claimsSourceLoader = new ClaimsSourceLoader();
		init(claimsSourceLoader.load(initContext));
	}
	
	
	/**
	 * The consumer sees every request context passed to getClaims, before any claim is resolved;
	 * passing null turns this off.
	 */
	public void setDebugClaimsRequestContextConsumer(final @Nullable Consumer<ClaimsSourceRequestContext> consumer) {
		this.debugClaimsRequestCxtConsumer = consumer;
	}
	
	
	/**
	 * If two enabled sources support the same claim name, building the resolver throws
	 * ProviderException, and the timer is then never registered.
	 */
	public void init(final Set<CommonClaimsSource> sources) {
		
		this.sources = Objects.requireNonNull(sources);
		
		sourceResolver = new ClaimsSourceResolver(sources);
		
		MonitorRegistries.register("claimsSource.retrievalTimer", retrievalTimer);
		
		ProviderLoggers.MAIN.info("[OP7003] Initialized the claims collector");
	}
	
	
	/**
	 * Always true here; sources that are switched off are dropped by the resolver when init runs.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	
	@Override
	public Set<String> supportedClaims() {
		// Holds only the names and wildcard patterns of sources that were enabled when init ran.
		return sourceResolver.getClaimNames();
	}
	
	
	@Override
	public @Nullable UserInfo getClaims(final Subject subject,
				  final Set<String> claims,
				  final @Nullable List<LangTag> claimLocales,
				  final ClaimsSourceRequestContext requestContext)
		throws GeneralException {

		if (debugClaimsRequestCxtConsumer != null) {
			// If debug mode specified, notify the consumer
			debugClaimsRequestCxtConsumer.accept(requestContext);
		}
		
		// For example, "name#de" and "verified:email" are matched as "name" and "email", but the
		// source is asked for the original names.
		Map<CommonClaimsSource, Set<String>> resolvedSources = sourceResolver.lookUp(claims);
		
		// An empty request, or one that no enabled source matches, yields null rather than an
		// empty UserInfo.
		if (resolvedSources.isEmpty()) {
			ProviderLoggers.MAIN.warn("[OP7000] Couldn't find a source for the requested claims: {}", claims);
			return null;
		} else {
			ProviderLoggers.MAIN.debug("[OP7001] Requested claims: {}", claims);
		}
		
		// Stays null if every source returns null.
		UserInfo aggregatedClaims = null;
		
		// Records one sample per request covering all source calls, including ones that throw.
		try (Timer.Context timerCtx = retrievalTimer.time()) {
			for (Map.Entry<CommonClaimsSource,Set<String>> entry: resolvedSources.entrySet()) {
				UserInfo userInfo;
				try {
					// AdvancedClaimsSource is tested first, so a source implementing both
					// interfaces receives the request context.
					if (entry.getKey() instanceof AdvancedClaimsSource advancedClaimsSource) {
						 userInfo = advancedClaimsSource.getClaims(subject, entry.getValue(), claimLocales, requestContext);
					} else if (entry.getKey() instanceof ClaimsSource claimsSource) {
						userInfo = claimsSource.getClaims(subject, entry.getValue(), claimLocales);
					} else {
						throw new ProviderException("Unsupported claims source: " + entry.getKey().getClass());
					}
				} catch (GeneralException e) {
					// A failure from any source ends the whole call, and claims already gathered
					// from earlier sources are dropped.
					throw e;
				} catch (Exception e) {
					throw new ProviderException("Couldn't get claims for subject \"" + subject + "\": " + e.getMessage(), e);
				}
				
				if (userInfo != null) {
					// A result for any subject other than the one requested is rejected instead of
					// being merged.
					if (! subject.equals(userInfo.getSubject())) {
						throw new ProviderException("Claims source returned unexpected subject: " + userInfo.getSubject());
					}
					// The first non-null result becomes the aggregate, and later results are
					// copied into it. Where two results share a key, the later source wins, and
					// the order in which sources are visited is not fixed.
					if (aggregatedClaims == null) {
						aggregatedClaims = userInfo;
					} else {
						aggregatedClaims.putAll(userInfo);
					}
				}
			}
		}
		
		return aggregatedClaims;
	}
	
	
	@Override
	public void shutdown()
		throws Exception {
		
		// Includes sources that are disabled; the first exception stops the loop, so the remaining
		// sources are not shut down.
		for (CommonClaimsSource source: sources) {
			source.shutdown();
		}
	}
}
