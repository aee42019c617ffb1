package com.nimbusds.openid.connect.provider.par;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Pushed Authorisation Request (PAR) endpoint meters.
 *
 * <p>Included meters:
 *
 * <ul>
 *     <li>{@code parEndpoint.successfulRequests}
 *     <li>{@code parEndpoint.invalidRequests}
 *     <li>{@code parEndpoint.invalidClientErrors}
 *     <li>{@code parEndpoint.serverErrors}
 * </ul>
 */
public class PAREndpointMeters {
	
	
	/**
	 * The meter for successful PAR requests.
	 */
	public final Meter successfulRequests = new Meter();
	
	
	/**
	 * The meter for invalid PAR requests.
	 */
	public final Meter invalidRequests = new Meter();
	
	
	/**
	 * The meter for PAR requests with invalid client errors.
	 */
	public final Meter invalidClientErrors = new Meter();
	
	
	/**
	 * The meter for PAR requests with server errors.
	 */
	public final Meter serverErrors = new Meter();
	
	
	/**
	 * Creates a new set of PAR endpoint meters and registers them with
	 * {@link MonitorRegistries}.
	 */
	public PAREndpointMeters() {
		
		// Registration happens at construction. The metric names here must stay in step with the
		// class docs, because monitoring looks them up by these strings.
		MonitorRegistries.register("parEndpoint.successfulRequests", successfulRequests);
		MonitorRegistries.register("parEndpoint.invalidRequests", invalidRequests);
		MonitorRegistries.register("parEndpoint.invalidClientErrors", invalidClientErrors);
		MonitorRegistries.register("parEndpoint.serverErrors", serverErrors);
	}
}
