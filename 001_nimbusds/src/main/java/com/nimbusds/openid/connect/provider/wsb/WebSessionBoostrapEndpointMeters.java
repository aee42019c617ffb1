/*
 * Holds one Codahale meter per outcome of the web session bootstrap endpoint: success, invalid
 * request, forbidden, invalid token and server error.
 */
package com.nimbusds.openid.connect.provider.wsb;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

public class WebSessionBoostrapEndpointMeters {


	public final Meter successfulRequests;

	public final Meter invalidRequestErrors;

	public final Meter forbiddenErrors;

	public final Meter invalidTokenErrors;

	public final Meter serverErrors;


	/**
	 * Each meter is registered at construction under a fixed wsbEndpoint.* name, so callers only
	 * need to mark the public fields.
	 */
	public WebSessionBoostrapEndpointMeters() {
		successfulRequests = new Meter();
		MonitorRegistries.register("wsbEndpoint.successfulRequests", successfulRequests);

		invalidRequestErrors = new Meter();
		MonitorRegistries.register("wsbEndpoint.invalidRequestErrors", invalidRequestErrors);

		forbiddenErrors = new Meter();
		MonitorRegistries.register("wsbEndpoint.forbiddenErrors", forbiddenErrors);

		invalidTokenErrors = new Meter();
		MonitorRegistries.register("wsbEndpoint.invalidTokenErrors", invalidTokenErrors);

		serverErrors = new Meter();
		MonitorRegistries.register("wsbEndpoint.serverErrors", serverErrors);
	}
}
