package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for additional validation of
 * authorisation requests, after the server's own validation.
 * Implementations are loaded with {@link java.util.ServiceLoader}; at
 * most one may be enabled.
 */
public interface AuthorizationRequestValidator extends Lifecycle {


	/**
	 * Validates an authorisation request.
	 *
	 * @param authzRequest The authorisation request, as processed by the
	 *                     server. Must not be {@code null}.
	 * @param validatorCtx The validator context. Must not be
	 *                     {@code null}.
	 *
	 * @return The authorisation request to continue with, modified or
	 *         not.
	 *
	 * @throws InvalidAuthorizationRequestException If the request is
	 *                                              rejected.
	 */
	AuthorizationRequest validateAuthorizationRequest(final AuthorizationRequest authzRequest,
							  final ValidatorContext validatorCtx)
		throws InvalidAuthorizationRequestException;
}
