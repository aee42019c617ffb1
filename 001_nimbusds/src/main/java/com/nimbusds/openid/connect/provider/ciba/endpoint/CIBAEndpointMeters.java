package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ciba.CIBAError;
import com.nimbusds.oauth2.sdk.ciba.CIBARequestAcknowledgement;
import com.nimbusds.oauth2.sdk.ciba.CIBAResponse;

/**
 * CIBA endpoint meters.
 *
 * <p>Included meters:
 *
 * <ul>
 *     <li>{@code cibaEndpoint.successfulRequests}
 *     <li>{@code cibaEndpoint.invalidRequests}
 *     <li>{@code cibaEndpoint.invalidClientErrors}
 *     <li>{@code cibaEndpoint.unauthorizedClientErrors}
 *     <li>{@code cibaEndpoint.serverErrors}
 * </ul>
 */
public class CIBAEndpointMeters {
	
	
	/**
	 * The meter for successful auth CIBA requests.
	 */
	public final Meter successfulRequests;
	
	
	/**
	 * The meter for invalid auth CIBA requests.
	 */
	public final Meter invalidRequests;
	
	
	/**
	 * The meter for CIBA requests with invalid client errors.
	 */
	public final Meter invalidClientErrors;
	
	
	/**
	 * The meter for CIBA requests with unauthorised client errors.
	 */
	public final Meter unauthorizedClientErrors;
	
	
	/**
	 * The meter for CIBA requests with server errors.
	 */
	public final Meter serverErrors;
	
	
	/**
	 * Creates a new set of CIBA endpoint meters and registers them with
	 * {@link MonitorRegistries}.
	 */
	public CIBAEndpointMeters() {
		
		// Each meter is registered under a fixed name, so creating a second instance registers the
		// same names again; whether that replaces or clashes depends on MonitorRegistries.
		successfulRequests = new Meter();
		MonitorRegistries.register("cibaEndpoint.successfulRequests", successfulRequests);
		
		invalidRequests = new Meter();
		MonitorRegistries.register("cibaEndpoint.invalidRequests", invalidRequests);
		
		invalidClientErrors = new Meter();
		MonitorRegistries.register("cibaEndpoint.invalidClientErrors", invalidClientErrors);
		
		unauthorizedClientErrors = new Meter();
		MonitorRegistries.register("cibaEndpoint.unauthorizedClientErrors", unauthorizedClientErrors);
		
		serverErrors = new Meter();
		MonitorRegistries.register("cibaEndpoint.serverErrors", serverErrors);
	}
	
	
	/**
	 * Meters the specified CIBA response.
	 *
	 * @param cibaResponse The CIBA response.
	 */
	public void meter(final CIBAResponse cibaResponse) {
		
		// Any response that is not an acknowledgement is taken as an error, and converting it to
		// an error response is assumed to succeed.
		if (cibaResponse instanceof CIBARequestAcknowledgement) {
			successfulRequests.mark();
		} else {
			// Error response
			meterError(cibaResponse.toErrorResponse().getErrorObject());
		}
	}
	
	
	/**
	 * Meters the specified CIBA error response code.
	 *
	 * @param error The error code, {@code null} if not applicable.
	 */
	public void meterError(final ErrorObject error) {
		
		// A null error object marks nothing and returns quietly.
		if (error == null) {
			// Do nothing
			return;
		}
		
		// Unknown user ID, invalid binding message and missing user code are all counted as
		// invalid requests, so the invalidRequests meter covers more than the invalid_request code
		// alone.
		if (OAuth2Error.INVALID_REQUEST.equals(error)) {
			invalidRequests.mark();
		} else if (CIBAError.UNKNOWN_USER_ID.equals(error)) {
			invalidRequests.mark();
		} else if (CIBAError.INVALID_BINDING_MESSAGE.equals(error)) {
			invalidRequests.mark();
		} else if (CIBAError.MISSING_USER_CODE.equals(error)) {
			invalidRequests.mark();
		} else if (OAuth2Error.INVALID_CLIENT.equals(error)) {
			invalidClientErrors.mark();
		} else if (OAuth2Error.UNAUTHORIZED_CLIENT.equals(error)) {
			unauthorizedClientErrors.mark();
		} else if (OAuth2Error.SERVER_ERROR.equals(error)) {
			// Error codes not listed here, such as access denied or other CIBA errors, are not
			// metered at all.
			serverErrors.mark();
		}
	}
}
