package com.nimbusds.openid.connect.provider.spi.authz;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

import java.util.List;
import java.util.Map;

/**
 * Service provider interface (SPI) for intercepting and modifying the
 * parameters of authorisation requests before the server parses them.
 * Implementations are loaded with {@link java.util.ServiceLoader}; at
 * most one may be enabled.
 */
public interface AuthorizationRequestInterceptor extends Lifecycle {


	/**
	 * Intercepts an authorisation request.
	 *
	 * @param params  The request parameters. Must not be {@code null}.
	 * @param pushed  {@code true} if the request was pushed to the PAR
	 *                endpoint, {@code false} if received at the
	 *                authorisation endpoint.
	 * @param context The interceptor context. Must not be {@code null}.
	 *
	 * @return The request parameters to process, modified or not.
	 */
	Map<String, List<String>> interceptRequest(final Map<String, List<String>> params,
						    final boolean pushed,
						    final InterceptorContext context);
}
