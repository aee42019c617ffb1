package com.nimbusds.openid.connect.provider.authz;

import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.jarm.JARMUtils;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.rar.AuthorizationDetail;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.authz.resolvers.ConsentAllKeywordSupport;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.JARProcessor;
import com.nimbusds.openid.connect.provider.authz.util.PARDetector;
import com.nimbusds.openid.connect.provider.authz.util.ScopeUtils;
import com.nimbusds.openid.connect.provider.authz.validators.NonceValidator;
import com.nimbusds.openid.connect.provider.authz.validators.StateValidator;
import com.nimbusds.openid.connect.provider.common.NativeApplicationRedirectURIUtils;
import com.nimbusds.openid.connect.provider.common.PKCEUtils;
import com.nimbusds.openid.connect.provider.common.URIUtils;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.federation.reg.FederationClientAlreadyRegisteredException;
import com.nimbusds.openid.connect.provider.par.PARConfiguration;
import com.nimbusds.openid.connect.provider.par.PARURI;
import com.nimbusds.openid.connect.provider.rar.RARConfiguration;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteClientResourceRetriever;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.authz.AuthorizationRequestInterceptor;
import com.nimbusds.openid.connect.provider.spi.authz.AuthorizationRequestValidator;
import com.nimbusds.openid.connect.provider.spi.authz.InterceptorContext;
import com.nimbusds.openid.connect.provider.spi.authz.InvalidAuthorizationRequestException;
import com.nimbusds.openid.connect.provider.spi.authz.ValidatorContext;
import com.nimbusds.openid.connect.provider.spi.par.InvalidPushedAuthorizationRequestException;
import com.nimbusds.openid.connect.provider.spi.par.PARValidator;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.op.AuthenticationRequestDetector;
import com.nimbusds.openid.connect.sdk.op.EndpointName;
import com.nimbusds.openid.connect.sdk.op.ReadOnlyOIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.ApplicationType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Initial authorisation / OpenID Connect authentication request processor.
 */
@ThreadSafe
public final class InitialAuthorizationRequestProcessor {

	
	/**
	 * Dummy URI for request parsing.
	 */
	private static final URI DUMMY_URI;
	
	
	static {
		try {
			// Parsing needs a base URI, but only the parameters are read, so this host-less
			// placeholder is never contacted. A syntax error here would fail class loading.
			DUMMY_URI = new URI("https:///");
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * The authorisation server endpoint name.
	 */
	private final EndpointName endpoint;
	
	
	/**
	 * The OpenID Connect metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The client registry.
	 */
	private final ExtendedReadOnlyClientRegistry clientRegistry;
	
	
	/**
	 * Federation automatic client registry.
	 */
	private final FederationAutomaticClientRegistry fedAutoClientRegistry;
	
	
	/**
	 * An optional custom authorisation request interceptor.
	 */
	private final Optional<AuthorizationRequestInterceptor> requestInterceptor;
	
	
	/**
	 * An optional custom PAR validator.
	 */
	private final Optional<PARValidator> parValidator;
	
	
	/**
	 * An optional custom authorisation request validator.
	 */
	private final Optional<AuthorizationRequestValidator> requestValidator;
	
	
	/**
	 * Creates a new initial authorisation / OpenID Connect authentication
	 * request processor.
	 *
	 * @param endpoint           The authorisation server endpoint name.
	 *                           Must not be {@code null}.
	 * @param clientRegistry     The client registry. Must not be
	 *                           {@code null}.
	 * @param spiInitCtx         The init context for the SPI plug-ins To
	 *                           check for supported extensions. Must not
	 *                           be {@code null}.
	 */
	public InitialAuthorizationRequestProcessor(final EndpointName endpoint,
						    final ProviderMetadataFactory opMetadataFactory,
						    final ExtendedReadOnlyClientRegistry clientRegistry,
						    final FederationAutomaticClientRegistry fedAutoClientRegistry,
						    final SPIInitContext spiInitCtx) {
		// Only checked when assertions are enabled. Otherwise any endpoint name is accepted, and
		// then neither validator below is loaded.
		assert EndpointName.AUTHORIZATION.equals(endpoint) || EndpointName.PAR.equals(endpoint);
		this.endpoint = endpoint;
		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);
		this.clientRegistry = Objects.requireNonNull(clientRegistry);
		this.fedAutoClientRegistry = Objects.requireNonNull(fedAutoClientRegistry);
		
		// Load request interceptor / validator plugins if present
		requestInterceptor = Optional.ofNullable(ExtendedServiceLoaderUtility.loadSingleEnabled(AuthorizationRequestInterceptor.class, spiInitCtx, "OP2116"));
		
		// The PAR validator is loaded only for the PAR endpoint. The request validator is loaded
		// only for the authorisation endpoint. Each processor instance therefore carries at most
		// one of the two.
		if (EndpointName.PAR.equals(endpoint)) {
			parValidator = Optional.ofNullable(ExtendedServiceLoaderUtility.loadSingleEnabled(PARValidator.class, spiInitCtx, "OP6604"));
		} else {
			parValidator = Optional.empty();
		}
		
		if (EndpointName.AUTHORIZATION.equals(endpoint)) {
			requestValidator = Optional.ofNullable(ExtendedServiceLoaderUtility.loadSingleEnabled(AuthorizationRequestValidator.class, spiInitCtx, "OP2113"));
		} else {
			requestValidator = Optional.empty();
		}
	}
	
	
	/**
	 * Returns the optional request interceptor.
	 *
	 * @return The optional request interceptor.
	 */
	public Optional<AuthorizationRequestInterceptor> getRequestInterceptor() {
		return requestInterceptor;
	}
	
	
	/**
	 * Returns the optional PAR validator.
	 *
	 * @return The optional PAR validator.
	 */
	public Optional<PARValidator> getPARValidator() {
		return parValidator;
	}
	
	
	/**
	 * Returns the optional request validator.
	 *
	 * @return The optional request validator.
	 */
	public Optional<AuthorizationRequestValidator> getAuthorizationRequestValidator() {
		return requestValidator;
	}
	
	
	/**
	 * Validates the redirection URI.
	 *
	 * @param redirectURI        The redirection URI. May be {@code null}.
	 * @param forOpenID          {@code true} for an OpenID Connect request.
	 * @param clientInfo         The OIDC client information. Must not be
	 *                           {@code null}.
	 * @param alwaysRequired     {@code true} if a redirection URI must
	 *                           always be supplied in the authorisation
	 *                           request.
	 *
	 * @return The validated redirection URI.
	 *
	 * @throws GeneralException If validation fails.
	 */
	static URI validateRedirectURI(@Nullable final URI redirectURI,
				       final boolean forOpenID,
				       final OIDCClientInformation clientInfo,
				       final boolean alwaysRequired)
		throws GeneralException {

		// OpenID requests always need an explicit redirect_uri. This is checked before the general
		// rule so that the OpenID-specific message is reported.
		if (forOpenID && redirectURI == null) {
			throw new GeneralException("Missing required redirect_uri parameter for OpenID authentication request");
		}
		
		if (alwaysRequired && redirectURI == null) {
			throw new GeneralException("The redirect_uri parameter is required for all OAuth 2.0 authorization requests");
		}

		Set<String> registeredRedirectURIs = clientInfo.getMetadata().getRedirectionURIStrings();

		// A client with no registered URIs is rejected even when the request supplies one, so
		// nothing can be matched against an empty set.
		if (CollectionUtils.isEmpty(registeredRedirectURIs)) {
			throw new GeneralException("No registered redirect_uris for the client_id");
		}

		if (redirectURI != null) {

			// An exact string match against the registered URIs. For example, a trailing slash or
			// a different case makes the match fail.
			if (! registeredRedirectURIs.contains(redirectURI.toString())) {
				
				// Check for native redirection URI with variable port
				if (ApplicationType.NATIVE.equals(clientInfo.getOIDCMetadata().getApplicationType())) {
					// Only native clients get the variable-port fallback. A loopback URI that
					// differs from a registered one only in its port is accepted.
					if (NativeApplicationRedirectURIUtils.mayIndicateRedirectToVariablePort(redirectURI)) {
						
						for (URI regURI: NativeApplicationRedirectURIUtils.withVariablePort(clientInfo.getMetadata().getRedirectionURIs())) {
							if (URIUtils.matchWithPortException(regURI, redirectURI)) {
								return redirectURI;
							}
						}
					}
				}

				throw new GeneralException("The redirect_uri is not registered");

			} else {
				return redirectURI;
			}

		} else {
			// Implicit URI if one is registered
			if (registeredRedirectURIs.size() > 1) {
				throw new GeneralException("Ambiguous redirect_uri, more than one registered");
			}

			return clientInfo.getMetadata().getRedirectionURI();
		}
	}
	
	
	/**
	 * Validates the requested response mode relative to any supplied
	 * switch between basic response modes.
	 *
	 * @param responseMode                 The response mode, as
	 *                                     supplied in the authorisation
	 *                                     / authentication request, may
	 *                                     be {@code null}.
	 * @param prohibitSwitchBetweenBasicModes {@code true} if switch between
	 *                                     {@code query} and
	 *                                     {@code fragment} modes is
	 *                                     prohibited.
	 *
	 * @throws GeneralException If validation fails.
	 */
	static void validateResponseModeSwitch(@Nullable final ResponseMode responseMode,
					       final boolean prohibitSwitchBetweenBasicModes)
		throws GeneralException {

		if (responseMode == null) {
			return;
		}

		// Only an explicitly requested query or fragment mode is refused. A null mode returned
		// early above, and other modes such as form_post or jwt pass.
		if (prohibitSwitchBetweenBasicModes) {
			if (responseMode.equals(ResponseMode.QUERY)) {
				throw new GeneralException("Switch to query response mode prohibited");
			}

			if (responseMode.equals(ResponseMode.FRAGMENT)) {
				throw new GeneralException("Switch to fragment response mode prohibited");
			}
		}
	}
	
	
	/**
	 * Validates the requested response mode.
	 *
	 * @param responseMode          The response mode, as supplied in the
	 *                              authorisation / authentication
	 *                              request, may be {@code null}.
	 * @param supportedResponseModes The response modes supported by the
	 *                               OpenID Provider. Must not be
	 *                               {@code null}.
	 *
	 * @throws GeneralException If validation fails.
	 */
	static void validateResponseMode(@Nullable final ResponseMode responseMode,
					 final Set<ResponseMode> supportedResponseModes)
		throws GeneralException {

		// A null mode is allowed here, leaving the response type's default mode to apply.
		if (responseMode != null && ! supportedResponseModes.contains(responseMode)) {
			throw new GeneralException("Unsupported response mode: " + responseMode);
		}
	}
	
	
	/**
	 * Returns an exception with client info and supplied response mode.
	 *
	 * @param e       The general exception.
	 * @param forOpenID {@code true} for an OpenID Connect request.
	 *
	 * @return The exception with client info.
	 */
	GeneralException processException(final GeneralException e, final boolean forOpenID, final TenantContext tenantCtx) {

		// Resolve whether client ID is valid
		final OIDCClientInformation clientInfo;
		// If the client_id cannot be resolved, the error is returned without client info. It then
		// carries no redirect URI taken from the request.
		try {
			clientInfo = ClientContext.resolve(e, clientRegistry, tenantCtx).getOIDCClientInformation();
		} catch (GeneralException invalidClientException) {
			ProviderLoggers.AUTHZ.info("[OP2111]{} Invalid authorization request: {} : {}", () -> LogUtils.log(tenantCtx), e::getMessage, invalidClientException::getMessage);
			return new GeneralException(e.getMessage(), e.getErrorObject());
		}

		return processException(e, forOpenID, clientInfo, tenantCtx);
	}
	
	
	/**
	 * Returns an exception with client info and supplied response mode.
	 *
	 * @param e       The general exception.
	 * @param forOpenID The value of forOpenID flag.
	 * @param clientInfo The client info.
	 *
	 * @return The exception with client info.
	 */
	static GeneralException processException(final GeneralException e, final boolean forOpenID, final OIDCClientInformation clientInfo, final TenantContext tenantCtx) {

		final URI validatedRedirectURI;
		final AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		// The redirect URI and response mode are checked before wrapping. If either fails, the
		// plain exception is returned, so an error is never attached to an unvalidated redirect
		// target.
		try {
			validatedRedirectURI = validateRedirectURI(e.getRedirectionURI(), forOpenID, clientInfo, config.alwaysRequireRedirectURI);

			validateResponseMode(e.getResponseMode(), config.responseModes);

		} catch (GeneralException ve) {
			ProviderLoggers.AUTHZ.info("[OP2111]{} Invalid authorization request: {} : {}", () -> LogUtils.log(tenantCtx), e::getMessage, ve::getMessage);
			return new GeneralException(e.getMessage(), e.getErrorObject());
		}

		return new GeneralExceptionWithClientInfo(
				e.getMessage(),
				e.getErrorObject(),
				clientInfo,
				validatedRedirectURI,
				e.getResponseMode(),
				e.getState());
	}
	
	
	/**
	 * Parses a typed authorisation / OpenID Connect authentication
	 * request.
	 *
	 * @param params The query parameters. Must not be {@code null}.
	 *
	 * @return The typed request.
	 *
	 * @throws GeneralException Parse exception.
	 */
	AuthorizationRequest parseTypedRequest(final Map<String,List<String>> params, final TenantContext tenantCtx)
		throws GeneralException {
		
		// The parse type follows a heuristic on the parameters. The same flag is passed on so that
		// a failed parse applies the OpenID redirect_uri rule.
		final boolean tryOpenID = AuthenticationRequestDetector.isLikelyOpenID(params);
		
		try {
			if (tryOpenID) {
				return AuthenticationRequest.parse(DUMMY_URI, params);
			} else {
				return AuthorizationRequest.parse(DUMMY_URI, params);
			}
		} catch (GeneralException e) {
			throw processException(e, tryOpenID, tenantCtx);
		}
	}
	
	
	/**
	 * Processes an initial authorisation / OpenID Connect authentication
	 * request from the authorisation endpoint.
	 *
	 * @param queryString The query string from an authorisation /
	 *                    OpenID Connect authentication request. Must
	 *                    not be {@code null}.
	 *
	 * @return The validated request, and registered OpenID client
	 *         information for it.
	 *
	 * @throws GeneralException If the initial authorisation /
	 *                          OpenID Connect authentication request
	 *                          specification can't be initially
	 *                          pre-processed or is not from a
	 *                          registered client.
	 */
	public Pair<AuthorizationRequest, OIDCClientInformation> processForAuthZEndpoint(final String queryString, final TenantContext tenantCtx)
		throws GeneralException {
		
		assert EndpointName.AUTHORIZATION.equals(endpoint);
		
		ProviderLoggers.AUTHZ.debug("[OP2110]{} Received query string: {}", () -> LogUtils.log(tenantCtx), () -> queryString);
		
		Map<String, List<String>> queryParams = URLUtils.parseParameters(queryString);
		
		if (requestInterceptor.isPresent() && requestInterceptor.get().isEnabled()) {
			
			// If enabled run the interceptor
			if (! PARDetector.impliesPAR(queryParams)) {
				// run if full auth. request in query
				queryParams = requestInterceptor.get().interceptRequest(queryParams, false, new InterceptorContext() {
					
					@Override
					public ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata() {
						return opMetadataFactory.compose(tenantCtx);
					}
					
					
					@Override
					public Issuer getIssuer() {
						return tenantCtx.getIssuer();
					}
				});
			}
		}
		
		// The parameters are parsed after interception, so any changes the interceptor makes
		// affect parsing and all later checks.
		final AuthorizationRequest rawRequest = parseTypedRequest(queryParams, tenantCtx);
		
		final Pair<AuthorizationRequest, OIDCClientInformation> result = process(rawRequest, tenantCtx);

		
		// The custom validator sees the request after JAR resolution, scope filtering and
		// consent_all sanitising. The unprocessed form is exposed through getRawRequest.
		if (! requestValidator.isEmpty() && requestValidator.get().isEnabled()) {
			
			final AuthorizationRequest validated;
			
			try {
				validated = requestValidator.get().validateAuthorizationRequest(result.getLeft(), new ValidatorContext() {
					@Override
					public Issuer getIssuer() {
						return tenantCtx.getIssuer();
					}
					
					
					@Override
					public ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata() {
						return opMetadataFactory.compose(tenantCtx);
					}
					
					
					@Override
					public OIDCClientInformation getOIDCClientInformation() {
						return result.getRight();
					}
					
					
					@Override
					public AuthorizationRequest getRawRequest() {
						return rawRequest;
					}
				});
			} catch (InvalidAuthorizationRequestException e) {
				ProviderLoggers.AUTHZ.info("[OP2114]{} Authorization request validator rejected request with error={}{}: {}",
					LogUtils.log(tenantCtx),
					e.getErrorObject().getCode(),
					e.isRedirectDisabled() ? ", redirect disabled" : "",
					e.getMessage());
				
				// When the plugin disables redirection, no client info is attached, so the error
				// is not sent to the client's redirect URI.
				if (e.isRedirectDisabled()) {
					throw new GeneralException(e.getMessage(), e.getErrorObject(), e);
				}
				
				// The OpenID flag comes from the parsed request before processing. It selects the
				// redirect_uri rule applied when rebuilding the error.
				final boolean isOpenID = rawRequest instanceof AuthenticationRequest;
				
				throw processException(
					new GeneralException(
						e.getMessage(),
						e.getErrorObject(),
						result.getRight().getID(),
						result.getLeft().getRedirectionURI(),
						result.getLeft().impliedResponseMode(),
						result.getLeft().getState()),
					isOpenID, result.getRight(), tenantCtx);
			}
			
			return new ImmutablePair<>(validated, result.getRight());
		} else {
			return result;
		}
	}
	
	
	/**
	 * Processes an initial authorisation / OpenID Connect authentication
	 * request from the PAR endpoint.
	 *
	 * @param pushedRequest The pushed request. Must not be {@code null}.
	 *
	 * @return The validated request, and registered OpenID client
	 *         information for it.
	 *
	 * @throws GeneralException If the initial authorisation /
	 *                          OpenID Connect authentication request
	 *                          specification can't be initially
	 *                          pre-processed or is not from a
	 *                          registered client.
	 */
	public Pair<AuthorizationRequest, OIDCClientInformation> processForPAREndpoint(final AuthorizationRequest pushedRequest, final TenantContext tenantCtx)
		throws GeneralException {
		
		assert EndpointName.PAR.equals(endpoint);
		
		final AuthorizationRequest rawRequest;
		
		if (requestInterceptor.isPresent() && requestInterceptor.get().isEnabled()) {
			// The pushed request is turned into parameters and parsed again, so the interceptor's
			// output goes through the same typed parsing as the authorisation endpoint.
			final Map<String,List<String>> formParams = requestInterceptor.get().interceptRequest(pushedRequest.toParameters(), true, new InterceptorContext() {
				
				@Override
				public ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata() {
					return opMetadataFactory.compose(tenantCtx);
				}
				
				
				@Override
				public Issuer getIssuer() {
					return tenantCtx.getIssuer();
				}
			});
			
			rawRequest = parseTypedRequest(formParams, tenantCtx);
		} else {
			rawRequest = pushedRequest;
		}
		
		final Pair<AuthorizationRequest, OIDCClientInformation> result = process(rawRequest, tenantCtx);
		
		if (! parValidator.isEmpty() && parValidator.get().isEnabled()) {
			
			final AuthorizationRequest validated;
			
			try {
				validated = parValidator.get().validatePushedAuthorizationRequest(
					result.getLeft(),
					new com.nimbusds.openid.connect.provider.spi.par.ValidatorContext() {
						@Override
						public Issuer getIssuer() {
							return tenantCtx.getIssuer();
						}
						
						
						@Override
						public ReadOnlyOIDCProviderMetadata getReadOnlyOIDCProviderMetadata() {
							return opMetadataFactory.compose(tenantCtx);
						}
						
						
						@Override
						public OIDCClientInformation getOIDCClientInformation() {
							return result.getRight();
						}
						
						
						@Override
						public @Nullable OIDCClientInformation getOIDCClientInformation(ClientID clientID) {
							return clientRegistry.getClient(clientID, tenantCtx);
						}
						
						
						@Override
						public AuthorizationRequest getRawRequest() {
							return rawRequest;
						}
					});
			} catch (InvalidPushedAuthorizationRequestException e) {
				ProviderLoggers.PAR.info("[OP6605]{} PAR validator rejected request with error={}: {}", LogUtils.log(tenantCtx), e.getErrorObject().getCode(), e.getMessage());
				// Rejections from the PAR validator never get client info or a redirect target
				// attached.
				throw new GeneralException(e.getMessage(), e.getErrorObject(), e);
			}
			
			return new ImmutablePair<>(validated, result.getRight());
			
		} else {
			return result;
		}
	}
	
	
	/**
	 * Processes a raw request. Shared by both the authorisation and
	 * PAR endpoint logic.
	 *
	 * @param rawRequest The raw request. Must not be {@code null}.
	 * @param tenantCtx The issuer specific context.
	 *
	 * @return The validated request, and registered OpenID client
	 *         information for it.
	 *
	 * @throws GeneralException If the initial authorisation /
	 *                          OpenID Connect authentication request
	 *                          specification can't be initially
	 *                          pre-processed or is not from a
	 *                          registered client.
	 */
	public Pair<AuthorizationRequest, OIDCClientInformation> process(final AuthorizationRequest rawRequest, final TenantContext tenantCtx)
		throws GeneralException {
		
		final AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		final Logger log = EndpointName.AUTHORIZATION.equals(endpoint) ? ProviderLoggers.AUTHZ : ProviderLoggers.PAR;
		
		// Whether a request object is present is passed on, because the client may have to be
		// resolved differently when the request is a JAR.
		final ClientContext clientCtx = ClientContext.resolve(
			rawRequest.getClientID(),
			rawRequest.getRequestObject() != null,
			clientRegistry,
			fedAutoClientRegistry.getFederationClientIndex(),
			tenantCtx);
		
		final boolean isOpenID = rawRequest instanceof AuthenticationRequest;
		
		// Process request
		final JARProcessor jarProcessor = new JARProcessor(
			new RemoteClientResourceRetriever(ClientRegistryConfiguration.from(tenantCtx).resourceRetriever),
			clientRegistry.getRequestJWTClaimsCache(),
			clientRegistry.getRemoteClientJWKSetSource());
		
		AuthorizationRequest authzRequest = rawRequest;
		
		try {
			// JAR processing can replace the whole request with the one from the request object.
			// All later checks use the result, not rawRequest. JAR errors get client info from the
			// already resolved client.
			authzRequest = jarProcessor.process(authzRequest, clientCtx, tenantCtx);
		} catch (GeneralException e) {
			throw processException(e, isOpenID, clientCtx.getOIDCClientInformation(), tenantCtx);
		}
		
		if (rawRequest.specifiesRequestObject()) {
			log.debug("[OP6606]{} Resolved JAR: {}", LogUtils.log(tenantCtx), authzRequest.toQueryString());
		}
		
		// The redirect URI is validated first so that every later error can carry it. A failure
		// here is a plain exception without client info.
		final URI validatedRedirectURI = validateRedirectURI(
			authzRequest.getRedirectionURI(),
			isOpenID,
			clientCtx.getOIDCClientInformation(),
			config.alwaysRequireRedirectURI);
		
		// The switch rule looks at the explicit response_mode only. Support is then checked
		// against the implied mode, which covers requests that omit the parameter.
		validateResponseModeSwitch(
			authzRequest.getResponseMode(),
			config.prohibitSwitchBetweenBasicResponseModes);
		validateResponseMode(
			authzRequest.impliedResponseMode(),
			config.responseModes);
		
		final State state;
		try {
			state = authzRequest.getState();
			// The length limit depends on the response mode in effect. Length and pattern errors
			// are logged and rethrown without client info.
			StateValidator.validateLength(state, authzRequest.impliedResponseMode(), config.maxStateLength);
			if (! config.allowUnsafeStatePatterns) {
				StateValidator.validatePattern(state);
			}
		} catch (GeneralException e) {
			log.info("[OP6607]{} {}: client_id={}", LogUtils.log(tenantCtx), e.getMessage(), authzRequest.getClientID());
			throw e;
		}
		
		final OIDCClientMetadata clientMetadata = clientCtx.getOIDCClientInformation().getOIDCMetadata();
		// PAR is enforced only at the authorisation endpoint, either server-wide or per client.
		// The original request_uri must carry the PAR prefix; any other request_uri value fails.
		if (EndpointName.AUTHORIZATION.equals(endpoint) &&
			(PARConfiguration.from(tenantCtx).require || clientMetadata.requiresPushedAuthorizationRequests()) &&
			! PARURI.matchesPrefix(rawRequest.getRequestURI()))
		{
			throw new GeneralExceptionWithClientInfo(
				"PAR required",
				OAuth2Error.INVALID_REQUEST.setDescription("Pushed authorization requests (PAR) accepted only"),
				clientCtx.getOIDCClientInformation(),
				validatedRedirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}
		
		final ResponseType rt = authzRequest.getResponseType();
		// Support by the server is checked before the client's registration. The two failures give
		// different error codes: unsupported_response_type and unauthorized_client.
		if (! config.responseTypes.contains(rt)) {
			throw new GeneralExceptionWithClientInfo(
				"Unsupported response type",
				OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
				clientCtx.getOIDCClientInformation(),
				validatedRedirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}
		
		if (! CollectionUtils.contains(clientMetadata.getResponseTypes(), rt)) {
			throw new GeneralExceptionWithClientInfo(
				"Response type not authorized",
				OAuth2Error.UNAUTHORIZED_CLIENT,
				clientCtx.getOIDCClientInformation(),
				validatedRedirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}
		
		// The client must be registered for either the code or the implicit grant. Registering
		// only other grants, such as client_credentials, is refused.
		if (   ! CollectionUtils.contains(clientMetadata.getGrantTypes(), GrantType.AUTHORIZATION_CODE)
			&& ! CollectionUtils.contains(clientMetadata.getGrantTypes(), GrantType.IMPLICIT)) {
			throw new GeneralExceptionWithClientInfo(
				"Grant type not authorized",
				OAuth2Error.UNAUTHORIZED_CLIENT,
				clientCtx.getOIDCClientInformation(),
				validatedRedirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}
		
		final CodeChallengeMethod pkceMethod = authzRequest.getCodeChallengeMethod();
		// A request without a PKCE method passes this check. Whether PKCE is mandatory is decided
		// in the next check.
		if (pkceMethod != null && ! config.allowedPKCE.contains(pkceMethod)) {
			final String msg = "Invalid or prohibited PKCE method";
			throw new GeneralExceptionWithClientInfo(
				msg,
				OAuth2Error.INVALID_REQUEST.setDescription(msg),
				clientCtx.getOIDCClientInformation(),
				validatedRedirectURI,
				authzRequest.impliedResponseMode(),
				state);
		}
		
		// An empty required set means PKCE is optional. For example, with required={S256}, a
		// request using plain or no method fails here.
		if (! config.requiredPKCE.isEmpty()) {
			
			if (pkceMethod == null || ! config.requiredPKCE.contains(pkceMethod)) {
				final String msg = "Required PKCE method(s): " + config.requiredPKCE;
				throw new GeneralExceptionWithClientInfo(
					msg,
					OAuth2Error.INVALID_REQUEST.setDescription(msg),
					clientCtx.getOIDCClientInformation(),
					validatedRedirectURI,
					authzRequest.impliedResponseMode(),
					state);
			}
		}
		
		final CodeChallengeMethod registeredPKCEMethod = PKCEUtils.getCodeChallengeMethod(clientMetadata);
		
		// A PKCE method registered for the client must match exactly. A request without a method
		// fails, because equals(null) is false.
		if (registeredPKCEMethod != null) {
			if (! registeredPKCEMethod.equals(pkceMethod)) {
				final String msg = "Required PKCE method: " + registeredPKCEMethod;
				throw new GeneralExceptionWithClientInfo(
					msg,
					OAuth2Error.INVALID_REQUEST.setDescription(msg),
					clientCtx.getOIDCClientInformation(),
					validatedRedirectURI,
					authzRequest.impliedResponseMode(),
					state);
			}
		}
		
		// Signed response required?
		if (config.alwaysRequireSignedResponse) {
			// A signed response is satisfied either by a JARM response mode or by a response type
			// that includes id_token. For example, code with query mode is refused.
			if (! JARMUtils.RESPONSE_MODES.contains(authzRequest.impliedResponseMode())) {
				// Without JARM the response type must include id_token
				if (! authzRequest.getResponseType().contains(OIDCResponseTypeValue.ID_TOKEN)) {
					final String msg = "Signed response required: response_mode=jwt (JARM) or response_type including id_token";
					throw new GeneralExceptionWithClientInfo(
						msg,
						OAuth2Error.INVALID_REQUEST.setDescription(msg),
						clientCtx.getOIDCClientInformation(),
						validatedRedirectURI,
						authzRequest.impliedResponseMode(),
						state);
				}
			}
		}
		
		// RAR types supported?
		if (CollectionUtils.isNotEmpty(authzRequest.getAuthorizationDetails()) && CollectionUtils.isNotEmpty(RARConfiguration.from(tenantCtx).supportedTypes)) {
			for (AuthorizationDetail rarDetail: authzRequest.getAuthorizationDetails()) {
				if (! RARConfiguration.from(tenantCtx).supportedTypes.contains(rarDetail.getType())) {
					final String msg = "Unsupported authorization_details type";
					throw new GeneralExceptionWithClientInfo(
						msg,
						OAuth2Error.INVALID_AUTHORIZATION_DETAILS.setDescription(msg),
						clientCtx.getOIDCClientInformation(),
						validatedRedirectURI,
						authzRequest.impliedResponseMode(),
						state);
				}
			}
		}
		
		// OIDC-specific checks
		if (authzRequest instanceof AuthenticationRequest) {
			try {
				// The nonce check applies only to OpenID requests, because plain OAuth requests
				// carry no nonce.
				NonceValidator.validate(((AuthenticationRequest)authzRequest).getNonce(), config.maxNonceLength);
			} catch (GeneralException e) {
				String msg = e.getMessage();
				throw new GeneralExceptionWithClientInfo(
					msg,
					OAuth2Error.INVALID_REQUEST.setDescription(msg),
					clientCtx.getOIDCClientInformation(),
					validatedRedirectURI,
					authzRequest.impliedResponseMode(),
					state);
			}
		}
		
		// Handle the consent_all scope keyword
		authzRequest = ConsentAllKeywordSupport.sanitize(authzRequest);
		
		OIDCClientInformation clientInfo = clientCtx.getOIDCClientInformation();
		
		// Filtering happens after consent_all sanitising. Its result is not reassigned, so it acts
		// on authzRequest itself. If the filter removes openid from an OpenID request, access is
		// denied.
		if (config.limitToRegisteredScope) {
			ScopeUtils.filterScope(authzRequest, clientInfo.getMetadata().getScope());
			if (isOpenID && ! authzRequest.getScope().contains(OIDCScopeValue.OPENID)) {
				throw new GeneralExceptionWithClientInfo(
					"Client not registered for openid scope",
					OAuth2Error.ACCESS_DENIED,
					clientCtx.getOIDCClientInformation(),
					validatedRedirectURI,
					authzRequest.impliedResponseMode(),
					state);
			}
		}
		
		// Register federation client if needed
		if (clientCtx.isFederationAutoClient() && clientCtx.getFederationAutomaticClientToRegister() != null) {
			// Automatic federation registration comes last, so a request rejected by any earlier
			// check registers nothing. If the client is already registered, the client info from
			// the context is kept.
			try {
				clientInfo = fedAutoClientRegistry.registerAutomatic(clientCtx.getFederationAutomaticClientToRegister(), tenantCtx);
			} catch (FederationClientAlreadyRegisteredException e) {
				// Already registered
				ProviderLoggers.AUTHZ.debug("[OP2112]{} Federation auto client already registered: {}", () -> LogUtils.log(tenantCtx), clientCtx::getClientID);
			}
		}
		
		// Log result for authorisation endpoint
		final AuthorizationRequest validatedRequest = authzRequest;
		// This effectively final copy exists so that the lambdas can capture it. Only the
		// authorisation endpoint logs the validated request.
		if (EndpointName.AUTHORIZATION.equals(endpoint)) {
			ProviderLoggers.AUTHZ.info("[OP2150]{} Validated request: client_id={} rt={} rm={} pkce={} scope={}",
									() -> LogUtils.log(tenantCtx),
									clientCtx::getClientID,
									validatedRequest::getResponseType,
									validatedRequest::impliedResponseMode,
									validatedRequest::getCodeChallengeMethod,
									validatedRequest::getScope);
		}
		
		return new ImmutablePair<>(authzRequest, clientInfo);
	}
	
	
	/**
	 * Shuts down this initial authorisation request processor.
	 */
	public void shutdown() {
		// A failing plugin shutdown is rethrown as a ProviderException. The plugins that follow it
		// are then not shut down.
		requestInterceptor.ifPresent(
			interceptor -> {
				try {
					interceptor.shutdown();
				} catch (Exception e) {
					throw new ProviderException(e.getMessage(), e);
				}
			});
		
		parValidator.ifPresent(
			parValidator -> {
				try {
					parValidator.shutdown();
				} catch (Exception e) {
					throw new ProviderException(e.getMessage(), e);
				}
			});
		
		requestValidator.ifPresent(
			validator -> {
				try {
					validator.shutdown();
				} catch (Exception e) {
					throw new ProviderException(e.getMessage(), e);
				}
			});
	}
}
