package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

/**
 * Service provider interface (SPI) for intercepting and modifying the
 * HTTP requests to the client registration endpoint before the server
 * processes them. Implementations are loaded with
 * {@link java.util.ServiceLoader}; at most one may be enabled. Each
 * method returns the request unchanged by default.
 */
public interface RegistrationInterceptor extends Lifecycle {


	/**
	 * Intercepts an HTTP POST (client registration) request.
	 *
	 * @param httpRequest    The HTTP request. Must not be {@code null}.
	 * @param interceptorCtx The interceptor context. Must not be
	 *                       {@code null}.
	 *
	 * @return The HTTP request to process, modified or not.
	 *
	 * @throws WrappedHTTPResponseException To return the wrapped HTTP
	 *                                      response to the client
	 *                                      instead.
	 */
	default HTTPRequest interceptPostRequest(final HTTPRequest httpRequest, final InterceptorContext interceptorCtx)
		throws WrappedHTTPResponseException {

		// Returning the same request lets the server process the registration as received.
		// Implementations override only the methods they need.
		return httpRequest;
	}


	/**
	 * Intercepts an HTTP GET (client read) request.
	 *
	 * @param httpRequest    The HTTP request. Must not be {@code null}.
	 * @param interceptorCtx The interceptor context. Must not be
	 *                       {@code null}.
	 *
	 * @return The HTTP request to process, modified or not.
	 *
	 * @throws WrappedHTTPResponseException To return the wrapped HTTP
	 *                                      response to the client
	 *                                      instead.
	 */
	default HTTPRequest interceptGetRequest(final HTTPRequest httpRequest, final InterceptorContext interceptorCtx)
		throws WrappedHTTPResponseException {

		// Throwing WrappedHTTPResponseException instead of returning makes the server send the
		// wrapped response in place of processing the read.
		return httpRequest;
	}


	/**
	 * Intercepts an HTTP PUT (client update) request.
	 *
	 * @param httpRequest    The HTTP request. Must not be {@code null}.
	 * @param interceptorCtx The interceptor context. Must not be
	 *                       {@code null}.
	 *
	 * @return The HTTP request to process, modified or not.
	 *
	 * @throws WrappedHTTPResponseException To return the wrapped HTTP
	 *                                      response to the client
	 *                                      instead.
	 */
	default HTTPRequest interceptPutRequest(final HTTPRequest httpRequest, final InterceptorContext interceptorCtx)
		throws WrappedHTTPResponseException {

		// An implementation may return a new or altered request. The server then processes that
		// one, not the original update request.
		return httpRequest;
	}


	/**
	 * Intercepts an HTTP DELETE (client delete) request.
	 *
	 * @param httpRequest    The HTTP request. Must not be {@code null}.
	 * @param interceptorCtx The interceptor context. Must not be
	 *                       {@code null}.
	 *
	 * @return The HTTP request to process, modified or not.
	 *
	 * @throws WrappedHTTPResponseException To return the wrapped HTTP
	 *                                      response to the client
	 *                                      instead.
	 */
	default HTTPRequest interceptDeleteRequest(final HTTPRequest httpRequest, final InterceptorContext interceptorCtx)
		throws WrappedHTTPResponseException {

		// Default pass-through. Each HTTP method has its own hook, so a DELETE is never routed
		// through interceptPutRequest.
		return httpRequest;
	}
}
