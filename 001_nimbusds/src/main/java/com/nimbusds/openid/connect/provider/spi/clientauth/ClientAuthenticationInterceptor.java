package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for intercepting the results of client
 * authentications, for example for auditing. Implementations are loaded
 * with {@link java.util.ServiceLoader}; any number may be enabled. Each
 * method does nothing by default.
 */
public interface ClientAuthenticationInterceptor extends Lifecycle {


	/**
	 * Intercepts a successful client authentication.
	 *
	 * @param clientAuth The client authentication. Must not be
	 *                   {@code null}.
	 * @param context    The context. Must not be {@code null}.
	 *
	 * @throws InvalidClientException To reject the client
	 *                                authentication after all.
	 */
	default void interceptSuccess(final ClientAuthentication clientAuth,
				      final ClientAuthenticationContext context)
		throws InvalidClientException {
	}


	/**
	 * Intercepts a failed client authentication.
	 *
	 * @param clientAuth The client authentication. Must not be
	 *                   {@code null}.
	 * @param exception  The exception of the failure. Must not be
	 *                   {@code null}.
	 * @param context    The context. Must not be {@code null}.
	 */
	default void interceptError(final ClientAuthentication clientAuth,
				    final InvalidClientException exception,
				    final ClientAuthenticationContext context) {
	}
}
