package com.nimbusds.openid.connect.provider.spi.par;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for additional validation of pushed
 * authorisation requests (RFC 9126), after the server's own validation.
 * Implementations are loaded with {@link java.util.ServiceLoader}; at
 * most one may be enabled.
 */
public interface PARValidator extends Lifecycle {


	/**
	 * Validates a pushed authorisation request.
	 *
	 * @param authzRequest The authorisation request, as processed by the
	 *                     server. Must not be {@code null}.
	 * @param validatorCtx The validator context. Must not be
	 *                     {@code null}.
	 *
	 * @return The authorisation request to store, modified or not.
	 *
	 * @throws InvalidPushedAuthorizationRequestException If the request
	 *                                                    is rejected.
	 */
	AuthorizationRequest validatePushedAuthorizationRequest(final AuthorizationRequest authzRequest,
								final ValidatorContext validatorCtx)
		throws InvalidPushedAuthorizationRequestException;
}
