package com.nimbusds.openid.connect.provider.reg;

import static com.nimbusds.openid.connect.provider.ProviderLoggers.MAIN;
import static com.nimbusds.openid.connect.provider.ProviderLoggers.REGISTRATION;

import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.servlet.ServletLogUtility;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.common.HttpServletWithClientX509CertificateExtractor;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.reg.access.RequestDeniedException;
import com.nimbusds.openid.connect.provider.reg.util.ClientRegistrationURI;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.reg.InterceptorContext;
import com.nimbusds.openid.connect.provider.spi.reg.RegistrationInterceptor;
import com.nimbusds.openid.connect.provider.spi.reg.WrappedHTTPResponseException;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * Servlet for the client registration endpoint: POST registers a client, GET reads one client or
 * lists all, PUT updates and DELETE removes. Every method first resolves the tenant request
 * context, then runs any registration interceptor, then parses the request from the possibly
 * modified HTTP request.
 */
@ThreadSafe
public class ClientRegistryServlet extends HttpServletWithClientX509CertificateExtractor {


	/**
	 * Set once in init and only read after that, which is what lets the shared instance serve
	 * concurrent requests.
	 */
	private RequestContextResolver requestContextResolver;


	/**
	 * The OpenID Provider client registry.
	 */
	private ClientRegistry clientRegistry;


	/**
	 * Optional registration interceptor.
	 */ 
	private Optional<RegistrationInterceptor> registrationInterceptor;


	@Override
	public void init(final ServletConfig sc)
		throws ServletException {

		// The superclass is initialised first, before the inherited client certificate extractor
		// is replaced below.
		super.init(sc);

		ProviderContext providerContext = ProviderContext.from(sc.getServletContext());
		
		requestContextResolver = new RequestContextResolver(providerContext.getTenantResolver());
		
		clientRegistry = providerContext.getClientRegistry();

		// Lets a client certificate that a TLS termination proxy forwards in the configured header
		// be attached to the parsed HTTP request.
		clientCertExtractor = new ClientX509CertificateExtractor(
			providerContext.getTLSConfiguration().clientX509CertHeader,
			REGISTRATION
		);

		registrationInterceptor = loadRegistrationInterceptor(providerContext.getSPIInitContext());

		// Must be resolved before any request arrives, since resolveRequestContext passes it on
		// every request as the entity size cap.
		maxEntityBodyLength = resolveConfiguredEntitySizeLimit();
		MAIN.info("[OP5200] Client registration HTTP request entity max size: {} chars", maxEntityBodyLength);
	}


	/**
	 * Returns empty when no enabled interceptor is loaded, so the request handlers can test
	 * presence rather than null.
	 */
	Optional<RegistrationInterceptor> loadRegistrationInterceptor(final SPIInitContext spiCtx) {

		RegistrationInterceptor interceptor = ExtendedServiceLoaderUtility.loadSingleEnabled(
			RegistrationInterceptor.class,
			spiCtx,
			"OP5203"
		);

		if (interceptor == null) {
			return Optional.empty();
		}

		MAIN.info("[OP5211] Active client registration interceptor: {}", interceptor.getClass().getCanonicalName());

		return Optional.of(interceptor);
	}


	/**
	 * The default maximum size of the HTTP request entity, in
	 * characters.
	 */
	public static final long DEFAULT_MAX_ENTITY_BODY_LENGTH = 250_000L;


	/**
	 * The configured HTTP max entity body length.
	 */
	private long maxEntityBodyLength;


	/**
	 * Resolves the configured HTTP request entity max size ( as char
	 * count) using a property named {@code op.reg.httpMaxRequestSize}.
	 *
	 * @return The max size limit in chars.
	 */
	static long resolveConfiguredEntitySizeLimit() {

		// The empty Properties object is combined with the true flag, so the value can only come
		// from the source that flag switches on, which is normally the Java system properties.
		PropertyRetriever pr = new PropertyRetriever(new Properties(), true);

		try {
			// Falls back to 250,000 chars when the property is absent.
			return pr.getOptLong("op.reg.httpMaxRequestSize", DEFAULT_MAX_ENTITY_BODY_LENGTH);

		} catch (PropertyParseException e) {
			// A malformed value fails init, so the servlet does not start with a guessed limit.
			throw new ProviderException(e.getMessage(), e);
		}
	}


	/**
	 * Resolves the request context for the specified client registration
	 * request.
	 *
	 * @param servletRequest The HTTP servlet request. Must not be
	 *                       {@code null}.
	 *
	 * @return The request context.
	 *
	 * @throws ParseException          If the HTTP request couldn't be
	 *                                 parsed to an HTTP request.
	 * @throws IOException             On an I/O exception.
	 * @throws TenantUnavailableException If the tenant is unavailable, e.g.
	 *                                 is temporarily or permanently
	 *                                 disabled.
	 */
	private RequestContext resolveRequestContext(final HttpServletRequest servletRequest)
		throws ParseException, IOException, TenantUnavailableException {

		// Logged before parsing, so requests that later fail to parse still show up in the log.
		ServletLogUtility.log(REGISTRATION, servletRequest);

		final HTTPRequest httpRequest;

		try {
			httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest, maxEntityBodyLength);
			// Runs only when the HTTP request was built, so a proxy-forwarded certificate is
			// attached before the tenant is resolved.
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

		} catch (IllegalArgumentException e) {

			// Only Content-Type problems become a 400. Any other IllegalArgumentException is
			// rethrown and ends up as a 500 in the outer catch of the handler.
			if (e.getMessage().contains("Content-Type")) {
				// Conversion to a content-type error
				throw new ParseException("Illegal content-type: " + e.getMessage());
			} else {
				throw e;
			}

		} catch (IOException e) {

			// An oversized body becomes a 400 parse error rather than a 500. The message check
			// guards against null because IOException messages may be absent.
			if (e.getMessage() != null && e.getMessage().startsWith("Request entity body is too large")) {
				// Conversion to a parse error
				throw new ParseException(e.getMessage(), e);
			} else {
				throw e;
			}
		}

		return requestContextResolver.resolve(httpRequest);
	}


	/**
	 * Applies the specified HTTP response.
	 *
	 * @param httpResponse   The HTTP response to apply. Must not be
	 *                       {@code null}.
	 * @param servletResponse The HTTP servlet response. Must not be
	 *                       {@code null}.
	 */
	private static void applyHTTPResponse(final HTTPResponse httpResponse, final HttpServletResponse servletResponse) {

		try {
			JakartaServletUtils.applyHTTPResponse(httpResponse, servletResponse);

		} catch (IOException e) {

			// Applying the response failed partway, so only the status can still be set. A
			// response that is already committed may keep its earlier status.
			REGISTRATION.error("[OP5204] {}", e.getMessage());

			// Send 500 ISE to client
			servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}


	/**
	 * Handles a parse exception during the processing of a client
	 * registration request.
	 *
	 * @param exception       The parse exception. Must not be
	 *                        {@code null}.
	 * @param servletRequest   The HTTP servlet request. Must not be
	 *                        {@code null}.
	 * @param servletResponse The HTTP servlet response to populate. Must
	 *                        not be {@code null}.
	 *
	 * @throws IOException On an I/O exception writing to the HTTP
	 *                     response.
	 */
	private static void handleParseException(final ParseException exception,
						 final HttpServletRequest servletRequest,
						 final HttpServletResponse servletResponse)
		throws IOException {

		REGISTRATION.info("[OP5201] Bad client {} request: {}", servletRequest.getMethod(), exception.getMessage());

		// Bearer token errors get their own status and a WWW-Authenticate header with no JSON
		// body. Every other parse error becomes a 400 with a JSON error object.
		if (exception.getErrorObject() instanceof BearerTokenError) {

			BearerTokenError bte = (BearerTokenError) exception.getErrorObject();
	
			servletResponse.setStatus(bte.getHTTPStatusCode());
			servletResponse.addHeader("WWW-Authenticate", bte.toWWWAuthenticateHeader());

		} else {
			servletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());
	
			// When the parse exception carries no error object, a generic bad_request error is
			// built from the exception message.
			ErrorObject errorObject = exception.getErrorObject() != null ?
							exception.getErrorObject() :
							new ErrorObject("bad_request", exception.getMessage());
	
			servletResponse.getWriter().write(errorObject.toJSONObject().toJSONString());
		}
	}


	/**
	 * Handles a tenant unavailable exception during the processing of a
	 * client registration request.
	 *
	 * @param exception       The tenant unavailable exception. Must not
	 *                        be {@code null}.
	 * @param servletResponse The HTTP servlet response to populate. Must
	 *                        not be {@code null}.
	 */
	private static void handleTenantUnavailableException(final TenantUnavailableException exception,
							     final HttpServletResponse servletResponse) {

		REGISTRATION.error("[OP5202] Invalid client registration request: {}", exception.getMessage());

		applyHTTPResponse(exception.toHTTPResponse(), servletResponse);
	}


	/**
	 * Handles a registration access denied exception during the
	 * processing of a client registration request.
	 *
	 * @param exception       The request denied exception. Must not be
	 *                        {@code null}.
	 * @param servletRequest   The HTTP servlet request. Must not be
	 *                        {@code null}.
	 * @param servletResponse The HTTP servlet response to populate. Must
	 *                        not be {@code null}.
	 * @param outputWriter     The HTTP servlet response writer. Must not
	 *                        be {@code null}.
	 *
	 * @throws IOException On an I/O exception writing to the HTTP
	 *                     response.
	 */
	private static void handleRequestDeniedException(final RequestDeniedException exception,
							 final HttpServletRequest servletRequest,
							 final HttpServletResponse servletResponse,
							 final BufferedWriter outputWriter)
		throws IOException {

		// The whole exception is logged, not just its message, so the log keeps its type.
		REGISTRATION.info("[OP5207] Client {} request denied: {}", servletRequest.getMethod(), exception);

		BearerTokenError bte = exception.getBearerTokenError();

		servletResponse.setStatus(bte.getHTTPStatusCode());
		servletResponse.addHeader("WWW-Authenticate", bte.toWWWAuthenticateHeader());

		servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());

		ErrorObject errorObject = new ErrorObject("request_denied", exception.getMessage());

		// The error is written through the caller's buffered writer, because the servlet output
		// stream is already wrapped by it and a second writer would conflict.
		outputWriter.write(errorObject.toJSONObject().toJSONString());
	}


	/**
	 * Handles a server exception, such as from an internal error inside
	 * the client registry, during the processing of a client registration
	 * request.
	 *
	 * @param exception       The server exception. Must not be
	 *                        {@code null}.
	 * @param servletResponse The HTTP servlet response to populate. Must
	 *                        not be {@code null}.
	 */
	private static void handleServerException(final Exception exception,
						  final HttpServletResponse servletResponse) {

		REGISTRATION.error("[OP5209] {}", exception.getMessage(), exception);

		// Send 500 ISE to client
		servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}


	/**
	 * Runs the registration interceptor (if active), which can modify
	 * the HTTP request.
	 *
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The HTTP request.
	 *
	 * @throws WrappedHTTPResponseException If an HTTP response is 
	 *                                      wrapped in a checked
	 *                                      exception and needs to be sent
	 *                                      back to the client.
	 */
	private HTTPRequest invokeInterceptor(final RequestContext requestCtx)
		throws WrappedHTTPResponseException {

		HTTPRequest httpRequest = requestCtx.getHTTPRequest();

		// A loaded interceptor that reports itself disabled is skipped the same way as a missing
		// one.
		if (registrationInterceptor.isEmpty() || ! registrationInterceptor.get().isEnabled()) {
			// No interceptor, just return original HTTP request
			return httpRequest;
		}

		// Both values are resolved lazily, so the registry configuration is read only if the
		// interceptor asks for it.
		var interceptorCtx = new InterceptorContext() {
			@Override
			public boolean openRegistrationIsAllowed() {
				return ClientRegistryConfiguration.from(requestCtx).allowOpenRegistration;
			}

			@Override
			public Issuer getIssuer() {
				return requestCtx.getIssuer();
			}
		};

		REGISTRATION.info(
			"[OP5208]{} Invoking registration interceptor for HTTP {}",
			LogUtils.log(requestCtx),
			httpRequest.getMethod()
		);

		try {
			if (HTTPRequest.Method.POST.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptPostRequest(httpRequest, interceptorCtx);
			} else if (HTTPRequest.Method.GET.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptGetRequest(httpRequest, interceptorCtx);
			} else if (HTTPRequest.Method.PUT.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptPutRequest(httpRequest, interceptorCtx);
			} else if (HTTPRequest.Method.DELETE.equals(httpRequest.getMethod())) {
				return registrationInterceptor.get().interceptDeleteRequest(httpRequest, interceptorCtx);
			} else {
				// Only reached for a method other than GET, POST, PUT or DELETE. The resulting
				// exception ends in a 500 from the handler's outer catch.
				throw new RuntimeException();
			}

		} catch (WrappedHTTPResponseException e) {

			REGISTRATION.info(
				"[OP5206]{} Registration interceptor threw HTTP {} response: msg={}",
				LogUtils.log(requestCtx),
				e.getHTTPResponse().getStatusCode(),
				e.getMessage()
			);

			// Rethrown so the calling handler sends the wrapped response to the client as it is.
			throw e;
		}
	}


	@Override
	public void doGet(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Retrieve the registration parameters
			RequestContext requestCtx;
			ClientReadRequest clientReadRequest;

			try {
				requestCtx = resolveRequestContext(servletRequest);

				HTTPRequest httpRequest = invokeInterceptor(requestCtx);

				clientReadRequest = ClientReadRequest.parse(httpRequest);

			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}

			// A client ID in the endpoint URI means a single-client read. Without one, the request
			// lists all clients.
			if (ClientRegistrationURI.parseClientID(clientRegistry.getRegistrationEndpointResolver(), clientReadRequest.getEndpointURI()) != null) {

				// Make the read client request
				ClientRegistrationResponse clientRegResponse = clientRegistry.readClient(clientReadRequest, requestCtx);

				applyHTTPResponse(clientRegResponse.toHTTPResponse(), servletResponse);

			} else {

				// List clients
				// Write them out one by one to accept a possible large number of
				// clients without running out of memory
				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(servletResponse.getOutputStream()))) {

					try {
						var jsonArrayWriter = new JSONArrayWriter<JSONObject>(writer);

						// The status, content type and array start are written only when the first
						// entry arrives. This delays commitment, so a RequestDeniedException
						// raised before any output can still set the error status.
						AtomicBoolean startWritten = new AtomicBoolean(false);

						clientRegistry.getClients(clientReadRequest.getAccessToken(), requestCtx, entry -> {
							if (! startWritten.get()) {
								servletResponse.setStatus(HttpServletResponse.SC_OK);
								servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());
								jsonArrayWriter.writeStart();
								startWritten.set(true);
							}
							jsonArrayWriter.accept(entry.toJSONObject());
						});

						// With zero clients the callback never runs, so the opening of the array
						// must still be written here to produce [].
						if (! startWritten.get()) {
							servletResponse.setStatus(HttpServletResponse.SC_OK);
							servletResponse.setContentType(ContentType.APPLICATION_JSON.toString());
							jsonArrayWriter.writeStart();
						}

						jsonArrayWriter.writeEnd();

					} catch (RequestDeniedException e) {
						// Handle registration access denied
						handleRequestDeniedException(e, servletRequest, servletResponse, writer);
					}

				} catch (IOException e) {
					handleServerException(e, servletResponse);
				}
			}

		} catch (Exception e) {

			// Trap any uncaught exception, e.g. from internal error
			// inside the client registry, send HTTP 500 response to
			// client
			handleServerException(e, servletResponse);
		}
	}


	@Override
	public void doPost(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Retrieve the client metadata
			RequestContext requestCtx;
			boolean dryRun;
			OIDCClientRegistrationRequest clientRegRequest;

			try {
				requestCtx = resolveRequestContext(servletRequest);

				HTTPRequest httpRequest = invokeInterceptor(requestCtx);

				// The dry_run flag is read from the request after the interceptor, so an
				// interceptor can add or remove it.
				dryRun = DryRunHelper.isDryRun(httpRequest);

				clientRegRequest = OIDCClientRegistrationRequest.parse(httpRequest);

			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}


			// Make the registration
			ClientRegistrationResponse clientRegResponse = clientRegistry.registerClient(clientRegRequest, dryRun, requestCtx);

			applyHTTPResponse(clientRegResponse.toHTTPResponse(), servletResponse);

		} catch (Exception e) {

			// Trap any uncaught exception, e.g. from internal error
			// inside the client registry, send HTTP 500 response to client
			handleServerException(e, servletResponse);
		}
	}


	@Override
	public void doPut(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Retrieve the registration parameters
			RequestContext requestCtx;
			boolean dryRun;
			OIDCClientUpdateRequest clientUpdateRequest;

			try {
				requestCtx = resolveRequestContext(servletRequest);

				HTTPRequest httpRequest = invokeInterceptor(requestCtx);

				dryRun = DryRunHelper.isDryRun(httpRequest);

				clientUpdateRequest = OIDCClientUpdateRequest.parse(httpRequest);

			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}


			// Make the update request
			ClientRegistrationResponse clientRegResponse = clientRegistry.updateClient(clientUpdateRequest, dryRun, requestCtx);

			applyHTTPResponse(clientRegResponse.toHTTPResponse(), servletResponse);

		} catch (Exception e) {

			// Trap any uncaught exception, e.g. from internal error
			// inside the client registry, send HTTP 500 response to client
			handleServerException(e, servletResponse);
		}
	}


	@Override
	public void doDelete(final HttpServletRequest servletRequest, final HttpServletResponse servletResponse) {

		try {
			// Retrieve the registration parameters
			RequestContext requestCtx;
			ClientDeleteRequest clientDeleteRequest;

			try {
				requestCtx = resolveRequestContext(servletRequest);

				HTTPRequest httpRequest = invokeInterceptor(requestCtx);

				clientDeleteRequest = ClientDeleteRequest.parse(httpRequest);

			} catch (ParseException e) {
				handleParseException(e, servletRequest, servletResponse);
				return;
			} catch (TenantUnavailableException e) {
				handleTenantUnavailableException(e, servletResponse);
				return;
			} catch (WrappedHTTPResponseException e) {
				applyHTTPResponse(e.getHTTPResponse(), servletResponse);
				return;
			}

			// If delete is successful errorResponse will be null
			ClientRegistrationResponse errorResponse = clientRegistry.deleteClient(clientDeleteRequest, requestCtx);

			// deleteClient returns null on success and an error response otherwise.
			if (errorResponse == null) {
				// Success, send HTTP 204 No Content
				servletResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return;
			}

			applyHTTPResponse(errorResponse.toHTTPResponse(), servletResponse);

		} catch (Exception e) {

			// Trap any uncaught exception, e.g. from internal error
			// inside the client registry, send HTTP 500 response to client
			handleServerException(e, servletResponse);
		}
	}
}
