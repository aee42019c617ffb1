package com.nimbusds.openid.connect.provider.reg;

import static com.nimbusds.openid.connect.provider.ProviderLoggers.REGISTRATION;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.client.ClientDeleteRequest;
import com.nimbusds.oauth2.sdk.client.ClientInformationResponse;
import com.nimbusds.oauth2.sdk.client.ClientReadRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.provider.ProviderMetadataFactory;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.RegistrationEndpointResolver;
import com.nimbusds.openid.connect.provider.reg.access.Authorization;
import com.nimbusds.openid.connect.provider.reg.access.AuthorizationResolver;
import com.nimbusds.openid.connect.provider.reg.access.RequestDeniedException;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.CachingRemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.sectorid.SectorIDResolver;
import com.nimbusds.openid.connect.provider.reg.store.ClientStore;
import com.nimbusds.openid.connect.provider.reg.store.InfinispanStore;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.openid.connect.provider.reg.util.ClientRegistrationURI;
import com.nimbusds.openid.connect.provider.reg.validation.ClientMetadataValidator;
import com.nimbusds.openid.connect.provider.reg.validation.ValidatedClientMetadata;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;
import com.nimbusds.openid.connect.sdk.OIDCResponseTypeValue;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientRegistrationRequest;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientUpdateRequest;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.manager.EmbeddedCacheManager;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The OpenID Provider client registry: registers, reads, updates and
 * deletes OpenID Connect clients (OpenID Connect Dynamic Client
 * Registration 1.0, RFC 7591 and RFC 7592), and gives read access to the
 * registered clients and their cached remote resources to the other
 * endpoints.
 *
 * <p>Each registration is authorised with an initial access token, the
 * master API access token or as open registration (see
 * {@link AuthorizationResolver}); a registered client is read, updated and
 * deleted with its registration access token, which encodes the
 * permissions it was registered with, or the master API access token. The
 * client metadata is validated and conformed to the provider metadata by
 * {@link ClientMetadataValidator}; the credentials are provisioned by
 * {@link ClientCredentialsFactory}; the clients are kept in an
 * {@link InfinispanStore Infinispan store}.
 */
@ThreadSafe
public class ClientRegistry implements ExtendedReadOnlyClientRegistry, PublicClientManagement, InternalClientRegistration, InternalClientDeletion {
	
	
	/**
	 * The number of attempts to register a client with a generated
	 * client ID that collides with an existing one.
	 */
	private static final int MAX_GENERATED_ID_ATTEMPTS = 3;
	
	
	/**
	 * The client credentials factory.
	 */
	private final ClientCredentialsFactory credentialsFactory;
	
	
	/**
	 * The provider metadata factory.
	 */
	private final ProviderMetadataFactory opMetadataFactory;
	
	
	/**
	 * The authorisation resolver for the registration requests.
	 */
	private final AuthorizationResolver authzResolver;
	
	
	/**
	 * The client store.
	 */
	private final ClientStore store;
	
	
	/**
	 * The remote client JWK set source.
	 */
	private final RemoteClientJWKSetSource remoteJWKSetSource;
	
	
	/**
	 * The private key JWT certificate verifier, {@code null} if none.
	 */
	private final @Nullable PrivateKeyJWTCertificateVerifier certVerifier;
	
	
	/**
	 * Creates a new client registry, with an Infinispan store using the
	 * {@link InfinispanStore#CLIENT_REG_MAP_NAME},
	 * {@link InfinispanStore#CLIENT_JWK_SET_CACHE_NAME} and
	 * {@link InfinispanStore#CLIENT_REQUEST_OBJ_CACHE_NAME} caches.
	 *
	 * @param regEndpointResolver The registration endpoint resolver. Must
	 *                            not be {@code null}.
	 * @param opMetadataFactory   The provider metadata factory. Must not
	 *                            be {@code null}.
	 * @param authzStore          The authorisation store, to inspect
	 *                            initial access tokens. Must not be
	 *                            {@code null}.
	 * @param cacheManager        The Infinispan cache manager. Must not
	 *                            be {@code null}.
	 * @param certVerifier        The private key JWT certificate verifier
	 *                            (if enabled, {@code private_key_jwt}
	 *                            clients need no registered JWK set),
	 *                            {@code null} if none.
	 */
	public ClientRegistry(final RegistrationEndpointResolver regEndpointResolver,
			      final ProviderMetadataFactory opMetadataFactory,
			      final AuthorizationStore authzStore,
			      final EmbeddedCacheManager cacheManager,
			      final @Nullable PrivateKeyJWTCertificateVerifier certVerifier) {
		
		// The registration endpoint resolver is held by the credentials factory;
		// getRegistrationEndpointResolver reads it back from there.
		credentialsFactory = new ClientCredentialsFactory(Objects.requireNonNull(regEndpointResolver));
		this.opMetadataFactory = Objects.requireNonNull(opMetadataFactory);
		authzResolver = new AuthorizationResolver(authzStore);
		// Construction order matters: the store needs the credentials factory, and the JWK set
		// source wraps the store.
		store = new InfinispanStore(credentialsFactory, cacheManager);
		remoteJWKSetSource = new CachingRemoteClientJWKSetSource(store);
		this.certVerifier = certVerifier;
	}
	
	
	/**
	 * Returns the registration endpoint resolver.
	 *
	 * @return The registration endpoint resolver.
	 */
	public RegistrationEndpointResolver getRegistrationEndpointResolver() {
		return credentialsFactory.getRegistrationEndpointResolver();
	}
	
	
	@Override
	public @Nullable OIDCClientInformation getClient(final ClientID clientID, final TenantContext tenantCtx) {
		// Returns null if the client isn't registered in this tenant.
		return store.get(clientID, tenantCtx);
	}
	
	
	@Override
	public RequestJWTClaimsCache getRequestJWTClaimsCache() {
		// The client store also serves as the request JWT claims cache.
		return store;
	}
	
	
	@Override
	public RemoteClientJWKSetSource getRemoteClientJWKSetSource() {
		return remoteJWKSetSource;
	}
	
	
	/**
	 * Passes all clients of the tenant to the specified appender. Requires
	 * the master API access token.
	 *
	 * @param accessToken The access token, {@code null} if none.
	 * @param tenantCtx   The tenant context. Must not be {@code null}.
	 * @param appender    The client information appender. Must not be
	 *                    {@code null}.
	 *
	 * @throws RequestDeniedException If the access token is missing or is
	 *                                not the master API access token.
	 */
	public void getClients(final @Nullable BearerAccessToken accessToken,
			       final TenantContext tenantCtx,
			       final ClientInformationAppender appender)
		throws RequestDeniedException {
		
		ClientRegistryConfiguration config = ClientRegistryConfiguration.from(tenantCtx);
		
		// Throws before anything is listed; a null token is denied.
		authzResolver.ensureMasterAccessToken(config.apiAccessTokenSHA256, accessToken);
		
		REGISTRATION.debug("[OP5400]{} Listing all clients", LogUtils.log(tenantCtx));
		
		// Clients are pushed to the appender one at a time, not collected into a list.
		store.getAll(tenantCtx, appender);
	}
	
	
	/**
	 * Returns the expected audience of initial access tokens, the
	 * registration endpoint URI.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The expected audience.
	 */
	private List<Audience> getExpectedAudience(final TenantContext tenantCtx) {
		// The audience is the registration endpoint derived from the tenant's issuer, so the same
		// token is not accepted for another tenant's endpoint.
		URI regEndpoint = getRegistrationEndpointResolver().resolveRegistrationEndpointURI(tenantCtx.getIssuer());
		return List.of(new Audience(regEndpoint));
	}
	
	
	/**
	 * Returns the confirmation of the client X.509 certificate submitted
	 * with the specified request, for certificate bound initial access
	 * tokens.
	 *
	 * @param requestCtx The request context. Must not be {@code null}.
	 *
	 * @return The certificate confirmation, {@code null} if no
	 *         certificate was submitted.
	 */
	private static @Nullable X509CertificateConfirmation getSubmittedCertConfirmation(final RequestContext requestCtx) {
		X509Certificate cert = requestCtx.getHTTPRequest().getClientX509Certificate();
		return cert != null ? X509CertificateConfirmation.of(cert) : null;
	}
	
	
	/**
	 * Returns an error response for the specified denied request.
	 *
	 * @param e         The request denied exception. Must not be
	 *                  {@code null}.
	 * @param method    The HTTP method, for the log.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The error response.
	 */
	private static ClientRegistrationErrorResponse toErrorResponse(final RequestDeniedException e,
								       final String method,
								       final TenantContext tenantCtx) {
		
		REGISTRATION.info("[OP5401]{} Client {} request denied: {}", LogUtils.log(tenantCtx), method, e.getMessage());
		// The bearer token error sets the HTTP status of the response.
		return new ClientRegistrationErrorResponse(e.getBearerTokenError());
	}
	
	
	/**
	 * Returns an error response for the specified invalid registration.
	 *
	 * @param e         The invalid registration exception. Must not be
	 *                  {@code null}.
	 * @param method    The HTTP method, for the log.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The error response.
	 */
	private static ClientRegistrationErrorResponse toErrorResponse(final InvalidRegistrationException e,
								       final String method,
								       final TenantContext tenantCtx) {
		
		REGISTRATION.info("[OP5402]{} Client {} request rejected: {}", LogUtils.log(tenantCtx), method, e.getMessage());
		return new ClientRegistrationErrorResponse(e.getErrorObject());
	}
	
	
	/**
	 * Returns the error response for a request to a client that is not
	 * registered, as required by RFC 7592, section 2: HTTP 401 with an
	 * invalid token error.
	 *
	 * @param clientID  The client ID, {@code null} if none could be
	 *                  parsed.
	 * @param method    The HTTP method, for the log.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The error response.
	 */
	private static ClientRegistrationErrorResponse toClientNotFoundResponse(final @Nullable ClientID clientID,
										final String method,
										final TenantContext tenantCtx) {
		
		REGISTRATION.info("[OP5403]{} Client {} request: Client not registered: {}", LogUtils.log(tenantCtx), method, clientID);
		// An unparsable client ID gets the same 401 response as an unknown one.
		return new ClientRegistrationErrorResponse(BearerTokenError.INVALID_TOKEN);
	}
	
	
	@Override
	public ClientRegistrationResponse registerClient(final OIDCClientRegistrationRequest request,
							 final boolean dryRun,
							 final RequestContext requestCtx) {
		
		ClientRegistryConfiguration config = ClientRegistryConfiguration.from(requestCtx);
		
		Authorization authz;
		try {
			// The request is authorised before the metadata is looked at, so a denied request is
			// never validated.
			authz = authzResolver.resolve(
				request.getAccessToken(),
				getSubmittedCertConfirmation(requestCtx),
				config.allowOpenRegistration,
				config.apiAccessTokenSHA256,
				config.requireInitialAccessTokenAudience,
				getExpectedAudience(requestCtx),
				requestCtx);
		} catch (RequestDeniedException e) {
			return toErrorResponse(e, "POST", requestCtx);
		}
		
		OIDCClientInformation clientInfo;
		try {
			clientInfo = registerClient(request.getOIDCClientMetadata(), authz, dryRun, requestCtx);
		} catch (InvalidRegistrationException e) {
			return toErrorResponse(e, "POST", requestCtx);
		}
		
		// true marks the response as one for a new client (HTTP 201).
		return new ClientInformationResponse(clientInfo, true);
	}
	
	
	/**
	 * Copies the specified client metadata, so that the validation
	 * doesn't change the caller's object.
	 *
	 * @param metadata The client metadata. Must not be {@code null}.
	 *
	 * @return The copy.
	 *
	 * @throws InvalidRegistrationException If the metadata couldn't be
	 *                                      copied.
	 */
	private static OIDCClientMetadata copy(final OIDCClientMetadata metadata)
		throws InvalidRegistrationException {
		
		try {
			// The JSON round trip gives a separate copy. true keeps the custom fields, which the
			// preferred client ID, preferred secret and "data" checks read later.
			OIDCClientMetadata copy = OIDCClientMetadata.parse(metadata.toJSONObject(true));
			// The JSON form has the public keys only, keep the set as
			// submitted so that the validation rejects private keys
			copy.setJWKSet(metadata.getJWKSet());
			return copy;
		} catch (ParseException e) {
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.setDescription("Invalid client metadata: " + e.getMessage()));
		}
	}
	
	
	/**
	 * Sets the default grant types for the specified client metadata if
	 * none are registered: those that the registered response types need
	 * (OpenID Connect Dynamic Client Registration 1.0, section 2), else
	 * the defaults of the metadata. Then applies the other defaults.
	 *
	 * @param metadata The client metadata. Must not be {@code null}.
	 *
	 * @throws InvalidRegistrationException On a response type other than
	 *                                      {@code code}, {@code token},
	 *                                      {@code id_token} and
	 *                                      {@code none}.
	 */
	private static void applyDefaults(final OIDCClientMetadata metadata)
		throws InvalidRegistrationException {
		
		// Grant types are derived only when none were registered and at least one response type
		// was. For example, ["code id_token"] gives authorization_code and implicit.
		if (metadata.getGrantTypes() == null && metadata.getResponseTypes() != null && ! metadata.getResponseTypes().isEmpty()) {
			
			Set<GrantType> grantTypes = new LinkedHashSet<>();
			for (ResponseType rt: metadata.getResponseTypes()) {
				for (ResponseType.Value v: rt) {
					if (ResponseType.Value.CODE.equals(v)) {
						grantTypes.add(GrantType.AUTHORIZATION_CODE);
					} else if (ResponseType.Value.TOKEN.equals(v) || OIDCResponseTypeValue.ID_TOKEN.equals(v)) {
						grantTypes.add(GrantType.IMPLICIT);
					} else if (! "none".equals(v.getValue())) {
						// A single unsupported value rejects the whole registration.
						throw new InvalidRegistrationException("response_types", "Unsupported response type: " + rt);
					}
				}
			}
			
			if (! grantTypes.isEmpty()) {
				metadata.setGrantTypes(grantTypes);
			}
		}
		
		// This runs after the derivation, so the metadata's own defaults only fill in what is
		// still unset.
		metadata.applyDefaults();
	}
	
	
	/**
	 * Validates the specified client metadata against the permissions of
	 * the specified authorisation and the provider metadata. Grant types
	 * and scope values that are not permitted are removed; a sector
	 * identifier URN or client data that are not permitted cause an
	 * error.
	 *
	 * @param metadata  The client metadata, with the defaults applied.
	 *                  Must not be {@code null}.
	 * @param authz     The authorisation. Must not be {@code null}.
	 * @param config    The client registry configuration. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The validated client metadata.
	 *
	 * @throws InvalidRegistrationException If the client metadata is
	 *                                      invalid or not permitted.
	 */
	private ValidatedClientMetadata validate(final OIDCClientMetadata metadata,
						 final Authorization authz,
						 final ClientRegistryConfiguration config,
						 final TenantContext tenantCtx)
		throws InvalidRegistrationException {
		
		// Permitted grant types only
		Set<GrantType> grantTypes = new LinkedHashSet<>(metadata.getGrantTypes());
		// Expects the grant types to be set, which applyDefaults ensures. Grant types that aren't
		// permitted are dropped silently: with only authorization_code permitted,
		// [authorization_code, client_credentials] becomes [authorization_code].
		grantTypes.removeIf(gt -> ! authz.permitsGrantType(gt));
		// Fails only when every submitted grant type was dropped.
		if (grantTypes.isEmpty() && ! metadata.getGrantTypes().isEmpty()) {
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA
				.setDescription("Unauthorized grant type(s): " + metadata.getGrantTypes()));
		}
		metadata.setGrantTypes(grantTypes);
		
		// Permitted scope values only
		if (metadata.getScope() != null) {
			Scope scope = new Scope();
			for (Scope.Value v: metadata.getScope()) {
				if (authz.permitsScopeValue(v)) {
					scope.add(v);
				}
			}
			// If every scope value is dropped, the scope is unset rather than left empty.
			metadata.setScope(scope.isEmpty() ? null : scope);
		}
		
		if (metadata.getCustomField("data") != null && ! authz.permitsDataEdit()) {
			throw new InvalidRegistrationException("data", "Setting the client data is not authorized");
		}
		
		if (SectorIDResolver.isURN(metadata.getSectorIDURI()) && ! authz.permitsIdentitySelection()) {
			throw new InvalidRegistrationException("sector_identifier_uri", "Setting a sector identifier URN is not authorized");
		}
		
		OIDCProviderMetadata opMetadata = opMetadataFactory.compose(tenantCtx);
		
		// If the certificate verifier is enabled, private_key_jwt clients need no registered JWK
		// set.
		ValidatedClientMetadata validated = ClientMetadataValidator.validateAndConform(
			opMetadata,
			config,
			metadata,
			certVerifier != null && certVerifier.isEnabled());
		
		// Grant types may have been added during the validation, e.g. CIBA
		for (GrantType gt: validated.metadata().getGrantTypes()) {
			if (! authz.permitsGrantType(gt)) {
				throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA
					.setDescription("Unauthorized grant type: " + gt));
			}
		}
		
		return validated;
	}
	
	
	/**
	 * Returns the JWK set to cache for the specified validated metadata,
	 * the one retrieved from the {@code jwks_uri}.
	 *
	 * @param validated The validated client metadata. Must not be
	 *                  {@code null}.
	 *
	 * @return The remote JWK set to cache, {@code null} if none.
	 */
	private static @Nullable JWKSet remoteJWKSetToCache(final ValidatedClientMetadata validated) {
		// Only a JWK set fetched from the jwks_uri is cached. Without a jwks_uri the result is
		// null.
		return validated.metadata().getJWKSetURI() != null ? validated.jwkSet() : null;
	}
	
	
	@Override
	public OIDCClientInformation registerClient(final OIDCClientMetadata clientMetadata,
						    final Authorization callerAuth,
						    final boolean dryRun,
						    final TenantContext tenantCtx)
		throws InvalidRegistrationException {
		
		ClientRegistryConfiguration config = ClientRegistryConfiguration.from(tenantCtx);
		
		// All later steps work on the copy, so the caller's metadata is unchanged even when
		// registration fails.
		OIDCClientMetadata metadata = copy(clientMetadata);
		
		// The preferred client ID and secret are checked against the caller's permissions before
		// defaults and validation, so an unauthorised request fails early.
		ClientID preferredClientID = PreferredClientID.parseFrom(metadata);
		if (preferredClientID != null && ! callerAuth.permitsClientIDChange()) {
			throw new InvalidRegistrationException(PreferredClientID.FIELD_NAME, "Setting the client ID is not authorized");
		}
		
		PreferredClientSecret preferredSecret = PreferredClientSecret.parseFrom(metadata);
		if (preferredSecret != null && ! callerAuth.permitsClientSecretChange()) {
			throw new InvalidRegistrationException(PreferredClientSecret.FIELD_NAME, "Setting the client secret is not authorized");
		}
		
		applyDefaults(metadata);
		
		ValidatedClientMetadata validated = validate(metadata, callerAuth, config, tenantCtx);
		
		// Each attempt provisions fresh credentials. The loop ends only by returning or throwing,
		// after at most MAX_GENERATED_ID_ATTEMPTS attempts.
		for (int attempt = 1; ; attempt++) {
			
			ClientCredentials creds = credentialsFactory.provisionForNewClient(
				tenantCtx.getIssuer(),
				validated.metadata(),
				callerAuth,
				preferredClientID,
				preferredSecret,
				config);
			
			OIDCClientInformation clientInfo = new OIDCClientInformation(
				creds.getID(),
				creds.getIDIssueDate(),
				validated.metadata(),
				creds.getSecret(),
				creds.getRegistrationURI(),
				creds.getRegistrationToken());
			
			boolean added;
			if (dryRun) {
				// In a dry run nothing is stored; "added" only means the ID is currently free.
				added = store.get(creds.getID(), tenantCtx) == null;
			} else {
				// Returns false when the client ID is already taken.
				added = store.add(clientInfo, remoteJWKSetToCache(validated), tenantCtx);
			}
			
			if (added) {
				REGISTRATION.info("[OP5404]{} {}Registered client {} authorized by {}",
					LogUtils.log(tenantCtx),
					dryRun ? "Dry run: " : "",
					creds.getID(),
					callerAuth.getCredentialType() != null ? callerAuth.getCredentialType() : "internal call");
				return clientInfo;
			}
			
			// A preferred client ID can't be regenerated, so a collision fails at once.
			if (preferredClientID != null) {
				throw new PreferredClientIDInUseException(preferredClientID);
			}
			
			// With 3 attempts, the first two collisions log a warning and retry; a third collision
			// throws.
			if (attempt >= MAX_GENERATED_ID_ATTEMPTS) {
				throw new IllegalStateException("Couldn't generate a unique client ID after " + attempt + " attempts");
			}
			
			REGISTRATION.warn("[OP5405]{} Generated client ID {} in use, generating another", LogUtils.log(tenantCtx), creds.getID());
		}
	}
	
	
	@Override
	public ClientRegistrationResponse readClient(final ClientReadRequest request,
						     final TenantContext tenantCtx) {
		
		ClientID clientID = ClientRegistrationURI.parseClientID(getRegistrationEndpointResolver(), request.getEndpointURI());
		
		// The client is looked up before authorisation because the check needs the stored
		// registration access token.
		OIDCClientInformation clientInfo = clientID != null ? store.get(clientID, tenantCtx) : null;
		
		if (clientInfo == null) {
			return toClientNotFoundResponse(clientID, "GET", tenantCtx);
		}
		
		try {
			authzResolver.resolve(
				request,
				clientInfo,
				ClientRegistryConfiguration.from(tenantCtx).apiAccessTokenSHA256);
		} catch (RequestDeniedException e) {
			return toErrorResponse(e, "GET", tenantCtx);
		}
		
		REGISTRATION.debug("[OP5406]{} Read client {}", LogUtils.log(tenantCtx), clientID);
		
		return new ClientInformationResponse(clientInfo, false);
	}
	
	
	@Override
	public ClientRegistrationResponse updateClient(final OIDCClientUpdateRequest request,
						       final boolean dryRun,
						       final TenantContext tenantCtx) {
		
		ClientID clientID = ClientRegistrationURI.parseClientID(getRegistrationEndpointResolver(), request.getEndpointURI());
		
		OIDCClientInformation clientInfo = clientID != null ? store.get(clientID, tenantCtx) : null;
		
		if (clientInfo == null) {
			return toClientNotFoundResponse(clientID, "PUT", tenantCtx);
		}
		
		ClientRegistryConfiguration config = ClientRegistryConfiguration.from(tenantCtx);
		
		try {
			authzResolver.resolve(
				request,
				clientInfo,
				config.apiAccessTokenSHA256);
		} catch (RequestDeniedException e) {
			return toErrorResponse(e, "PUT", tenantCtx);
		}
		
		// RFC 7592, section 2.2: the client_id must be the current one and
		// a client_secret, if included, must match the current one
		if (request.getClientID() != null && ! clientID.equals(request.getClientID())) {
			return new ClientRegistrationErrorResponse(OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: The client_id doesn't match the client configuration endpoint"));
		}
		
		// A client without a secret rejects any submitted client_secret.
		if (request.getClientSecret() != null &&
			(clientInfo.getSecret() == null || ! clientInfo.getSecret().equalsSHA256Based(request.getClientSecret()))) {
			return new ClientRegistrationErrorResponse(OAuth2Error.INVALID_REQUEST.setDescription("Invalid request: The client_secret doesn't match the current client secret"));
		}
		
		// The permissions of the client's own registration, also when
		// the master API access token is used
		Authorization regAuthz = clientInfo.getRegistrationAccessToken() != null ?
			Authorization.decode(clientInfo.getRegistrationAccessToken()) :
			Authorization.OPEN_REG;
		
		// The client's registration permissions (regAuthz), not the caller's token, govern the
		// secret and grant type checks below. A client without a registration token gets the
		// open-registration permissions.
		OIDCClientInformation updatedInfo;
		
		try {
			OIDCClientMetadata metadata = copy(request.getOIDCClientMetadata());
			
			ClientID preferredClientID = PreferredClientID.parseFrom(metadata);
			// Repeating the current client ID is allowed; any other value is rejected.
			if (preferredClientID != null && ! preferredClientID.equals(clientID)) {
				throw new InvalidRegistrationException(PreferredClientID.FIELD_NAME, "The client ID can't be changed");
			}
			
			PreferredClientSecret preferredSecret = PreferredClientSecret.parseFrom(metadata);
			if (preferredSecret != null && ! regAuthz.permitsClientSecretChange()) {
				throw new InvalidRegistrationException(PreferredClientSecret.FIELD_NAME, "Setting the client secret is not authorized");
			}
			
			// Parsed before the defaults and validation run on the metadata.
			RefreshClientSecretOnUpdate refreshSecret = RefreshClientSecretOnUpdate.parseFrom(metadata);
			
			applyDefaults(metadata);
			
			ValidatedClientMetadata validated = validate(metadata, regAuthz, config, tenantCtx);
			
			// The current credentials are passed in; the factory decides what to keep and what to
			// regenerate.
			ClientCredentials origCreds = new ClientCredentials(
				clientInfo.getID(),
				clientInfo.getIDIssueDate(),
				clientInfo.getRegistrationURI(),
				clientInfo.getRegistrationAccessToken(),
				clientInfo.getSecret());
			
			ClientCredentials creds = credentialsFactory.provisionForUpdatedClient(
				tenantCtx.getIssuer(),
				origCreds,
				validated.metadata(),
				regAuthz,
				preferredSecret,
				refreshSecret,
				config);
			
			updatedInfo = new OIDCClientInformation(
				creds.getID(),
				creds.getIDIssueDate(),
				validated.metadata(),
				creds.getSecret(),
				creds.getRegistrationURI(),
				creds.getRegistrationToken());
			
			// A dry run skips the store. A false result means the client was deleted between the
			// lookup and the update.
			if (! dryRun && ! store.update(updatedInfo, remoteJWKSetToCache(validated), tenantCtx)) {
				// Deleted meanwhile
				return toClientNotFoundResponse(clientID, "PUT", tenantCtx);
			}
			
		} catch (InvalidRegistrationException e) {
			return toErrorResponse(e, "PUT", tenantCtx);
		}
		
		REGISTRATION.info("[OP5407]{} {}Updated client {}", LogUtils.log(tenantCtx), dryRun ? "Dry run: " : "", clientID);
		
		// false marks the response as one for an existing client (HTTP 200).
		return new ClientInformationResponse(updatedInfo, false);
	}
	
	
	@Override
	public @Nullable ClientRegistrationErrorResponse deleteClient(final ClientDeleteRequest request,
								      final TenantContext tenantCtx) {
		
		ClientID clientID = ClientRegistrationURI.parseClientID(getRegistrationEndpointResolver(), request.getEndpointURI());
		
		OIDCClientInformation clientInfo = clientID != null ? store.get(clientID, tenantCtx) : null;
		
		if (clientInfo == null) {
			return toClientNotFoundResponse(clientID, "DELETE", tenantCtx);
		}
		
		try {
			authzResolver.resolve(
				request,
				clientInfo,
				ClientRegistryConfiguration.from(tenantCtx).apiAccessTokenSHA256);
		} catch (RequestDeniedException e) {
			return toErrorResponse(e, "DELETE", tenantCtx);
		}
		
		// The client may have been deleted between the lookup and this call; that gets the same
		// not-found response.
		if (! delete(clientID, tenantCtx)) {
			return toClientNotFoundResponse(clientID, "DELETE", tenantCtx);
		}
		
		// A null result means the deletion succeeded.
		return null;
	}
	
	
	@Override
	public boolean delete(final ClientID clientID, final TenantContext tenantCtx) {
		
		// No authorisation is checked here; deleteClient authorises before calling this method.
		boolean deleted = store.delete(clientID, tenantCtx);
		
		if (deleted) {
			REGISTRATION.info("[OP5408]{} Deleted client {}", LogUtils.log(tenantCtx), clientID);
		}
		
		return deleted;
	}
	
	
	@Override
	public void clear(final @Nullable TID tenantID) {
		
		store.clear(tenantID);
		
		REGISTRATION.info("[OP5409]{} Deleted all clients", LogUtils.log(tenantID));
	}
	
	
	/**
	 * Shuts down the client registry.
	 */
	public void shutdown() {
		store.shutdown();
	}
}
