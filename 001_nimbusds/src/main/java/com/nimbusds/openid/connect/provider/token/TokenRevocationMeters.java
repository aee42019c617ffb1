package com.nimbusds.openid.connect.provider.token;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Token revocation endpoint meters.
 *
 * <p>Included meters:
 *
 * <ul>
 *     <li>{@code tokenRevocationEndpoint.successfulRequests}
 *     <li>{@code tokenRevocationEndpoint.invalidRequests}
 *     <li>{@code tokenRevocationEndpoint.invalidClientErrors}
 *     <li>{@code tokenRevocationEndpoint.invalidTokens}
 *     <li>{@code tokenRevocationEndpoint.serverErrors}
 * </ul>
 */
public class TokenRevocationMeters {
	
	
	/**
	 * The successful revocation requests.
	 */
	public final Meter successfulRequests = new Meter();
	
	
	/**
	 * The invalid revocation requests.
	 */
	public final Meter invalidRequests = new Meter();
	
	
	/**
	 * The invalid client errors.
	 */
	public final Meter invalidClientErrors = new Meter();
	
	
	/**
	 * The requests with an invalid (unknown) token.
	 */
	public final Meter invalidTokens = new Meter();
	
	
	/**
	 * The server errors.
	 */
	public final Meter serverErrors = new Meter();
	
	
	/**
	 * Creates a new set of token revocation endpoint meters and
	 * registers them with {@link MonitorRegistries}.
	 */
	public TokenRevocationMeters() {
		
		// Registration happens in the constructor, so every new instance registers its meters
		// under the same fixed names. What a repeated name does is up to MonitorRegistries. The
		// names must stay in step with the list in the class Javadoc.
		MonitorRegistries.register("tokenRevocationEndpoint.successfulRequests", successfulRequests);
		MonitorRegistries.register("tokenRevocationEndpoint.invalidRequests", invalidRequests);
		MonitorRegistries.register("tokenRevocationEndpoint.invalidClientErrors", invalidClientErrors);
		MonitorRegistries.register("tokenRevocationEndpoint.invalidTokens", invalidTokens);
		MonitorRegistries.register("tokenRevocationEndpoint.serverErrors", serverErrors);
	}
}
