/*
 * Finds claims source plugins with java.util.ServiceLoader, taking ClaimsSource providers first
 * and then AdvancedClaimsSource providers. Each one is initialised, logged and added to a set,
 * which is returned. If any plugin fails to initialise, the whole load stops with a
 * StoreException.
 */
package com.nimbusds.openid.connect.provider.claims;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.InitContext;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSupport;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;

import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Claims source loader.
 */
public class ClaimsSourceLoader {


	/**
	 * Loads the claims sources.
	 *
	 * @param initContext The context for the claims source init.
	 *                    Must not be {@code null}.
	 *
	 * @return The loaded claims sources.
	 */
	public Set<CommonClaimsSource> load(final InitContext initContext) {
		
		Set<CommonClaimsSource> sources = new HashSet<>();

		// Both loops share one counter, so the log ids run on; for example, two ClaimsSource
		// providers and one AdvancedClaimsSource provider are numbered 1, 2 and 3.
		int counter = 1;
		for (ClaimsSource source: ServiceLoader.load(ClaimsSource.class)) {
			// A source is initialised before it is added; if it throws, nothing is returned, and
			// sources that were already initialised stay initialised.
			init(source, initContext);
			sources.add(source);
			
			ProviderLoggers.MAIN.info("[OP7101] Loaded ClaimsSource [{}]: {}", counter, source.getClass().getCanonicalName());
			logEnabledStatus(source, counter);
			logSupportedClaims(source, counter);
			counter++;
		}

		for (AdvancedClaimsSource source: ServiceLoader.load(AdvancedClaimsSource.class)) {
			init(source, initContext);
			sources.add(source);

			ProviderLoggers.MAIN.info("[OP7104] Loaded AdvancedClaimsSource [{}]: {}", counter, source.getClass().getCanonicalName());
			logEnabledStatus(source, counter);
			logSupportedClaims(source, counter);
			counter++;
		}

		return sources;
	}


	/**
	 * After logging the failure with its stack trace, any exception is wrapped in StoreException,
	 * including runtime ones.
	 */
	private static void init(final Lifecycle claimsSource, final InitContext initContext) {

		try {
			claimsSource.init(initContext);
		} catch (Exception e) {
			String msg = "Couldn't initialize claims source " + claimsSource.getClass() + ": " + e.getMessage();
			ProviderLoggers.MAIN.error("[OP7100] {}", msg, e);
			throw new StoreException(msg, e);
		}
	}


	/**
	 * Logs isEnabled as it reads at this point; the resolver checks it again when it is built.
	 */
	private static void logEnabledStatus(final CommonClaimsSource claimsSource, final int id) {
		ProviderLoggers.MAIN.info("[OP7107] Claims source enabled at init [{}]: {}", id, claimsSource.isEnabled());
	}


	/**
	 * Each claim name is followed by a space, including the last one.
	 */
	private static void logSupportedClaims(final ClaimsSupport claimsSource, final int id) {
		StringBuilder sb = new StringBuilder();
		claimsSource.supportedClaims().forEach(claim -> sb.append(claim).append(" "));
		ProviderLoggers.MAIN.info("[OP7102] Claims supported by source [{}]: {}", id, sb);
	}
}
