package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.openid.connect.provider.ciba.CIBAConfiguration;

/**
 * Paused request lifetime resolver.
 */
public class RequestLifetimeResolver {
	
	
	/**
	 * Resolves the actual paused request lifetime (in seconds).
	 *
	 * @param requestedExpiry The requested OP expiration time, in seconds,
	 *                        {@code null} if not specified.
	 * @param config          The CIBA configuration.
	 *
	 * @return The paused request lifetime, in seconds.
	 */
	public static int resolve(final Integer requestedExpiry,
				  final CIBAConfiguration config) {
		
		// Absent, zero or negative requested expiry falls back to the configured default.
		if (requestedExpiry == null || requestedExpiry < 1) {
			return config.defaultRequestLifetime;
		}
		
		// For example 30 gives 60 and 45 gives 60.
		if (requestedExpiry < 60) {
			// Lifetime is at least 60 seconds
			return 60;
		}
		
		// Capped at the configured maximum, e.g. 900 with a maximum of 600 gives 600.
		return Math.min(requestedExpiry, config.maxRequestLifetime);
	}
	
	
	private RequestLifetimeResolver() {
	
	
	}
}
