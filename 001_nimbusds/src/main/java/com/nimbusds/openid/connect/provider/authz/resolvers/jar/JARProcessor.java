package com.nimbusds.openid.connect.provider.authz.resolvers.jar;

import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.authz.ClientContext;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.AcceptingUnsecuredJWTProcessor;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.EncryptedJARKeySelector;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.JARClaimsSetVerifier;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.JARContext;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.JARTypeVerifier;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.SignedJARKeySelector;
import com.nimbusds.openid.connect.provider.authz.resolvers.jar.jwt.WrappedOAuth2Exception;
import com.nimbusds.openid.connect.provider.par.PARURI;
import com.nimbusds.openid.connect.provider.reg.resources.jwks.RemoteClientJWKSetSource;
import com.nimbusds.openid.connect.provider.reg.resources.retrieval.RemoteJWTRetriever;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaims;
import com.nimbusds.openid.connect.provider.reg.store.RequestJWTClaimsCache;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * JAR processor.
 */
@ThreadSafe
public class JARProcessor {


	/**
	 * The JWT retriever from remote URLs.
	 */
	private final RemoteJWTRetriever jwtRetriever;
	
	
	/**
	 * The JWT claims cache.
	 */
	private final RequestJWTClaimsCache jwtClaimsCache;
	
	
	/**
	 * The client JWK set source.
	 */
	private final RemoteClientJWKSetSource clientJWKSetSource;
	
	
	/**
	 * Creates a new JAR processor.
	 *
	 * @param jwtRetriever      The JWT retriever from remote URLs. Must
	 *                          not be {@code null}.
	 * @param jwtClaimsCache    The JWT claims cache. Must not be
	 *                          {@code null}.
	 * @param clientJWKSetSource The client JWK set source. Must not be
	 *                           {@code null}.
	 */
	public JARProcessor(final RemoteJWTRetriever jwtRetriever,
			    final RequestJWTClaimsCache jwtClaimsCache,
			    final RemoteClientJWKSetSource clientJWKSetSource) {
		
		this.jwtRetriever = Objects.requireNonNull(jwtRetriever);
		
		this.jwtClaimsCache = Objects.requireNonNull(jwtClaimsCache);
		
		this.clientJWKSetSource = Objects.requireNonNull(clientJWKSetSource);
	}
	
	
	/**
	 * Creates a new JWT processor for processing JAR secured client
	 * authorisation requests.
	 *
	 * @return The new JWT processor.
	 */
	private AcceptingUnsecuredJWTProcessor createJWTProcessor() {
		
		AcceptingUnsecuredJWTProcessor jwtProcessor = new AcceptingUnsecuredJWTProcessor();
		jwtProcessor.setJWSTypeVerifier(JARTypeVerifier.getInstance());
		jwtProcessor.setJWTClaimsSetAwareJWSKeySelector(new SignedJARKeySelector(clientJWKSetSource));
		jwtProcessor.setJWEKeySelector(new EncryptedJARKeySelector());
		jwtProcessor.setJWTClaimsSetVerifier(new JARClaimsSetVerifier());
		return jwtProcessor;
	}
	
	
	/**
	 * Process JAR processing for the specified authorisation request and
	 * client as necessary. Processing is skipped if the authorisation
	 * request doesn't specify any request object parameters.
	 *
	 * <p>Redirect strategy:
	 *
	 * <ul>
	 *     <li>Throw {@link InvalidRequestURIException} for invalid
	 *         `request_uri` parameter.
	 *     <li>Throw {@link InvalidRequestObjectException} for invalid
	 *         `request` parameter.
	 *     <li>Throw {@link GeneralException} for an invalid or missing
	 *         parameters.
	 * </ul>
	 *
	 * @param authzRequest The transient authorisation request to process
	 *                     / resolve. Must not be {@code null}.
	 * @param clientCtx    The client context. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The resolved (full) authorisation request.
	 *
	 * @throws GeneralException On an invalid or missing authorisation
	 *                          request parameters or other error.
	 */
	public AuthorizationRequest process(final AuthorizationRequest authzRequest,
					    final ClientContext clientCtx,
					    final TenantContext tenantCtx)
		throws GeneralException {
		
		// Without a request object, both the tenant-wide rule and the client-specific rule must
		// allow plain requests.
		if (! authzRequest.specifiesRequestObject()) {
			// No JAR, check whether one is required
			JARCompliance.ensureJARPresentIfAlwaysRequired(authzRequest, AuthorizationEndpointConfiguration.from(tenantCtx).alwaysRequireSignedRequestJWT);
			JARCompliance.ensureSignedJARPresentIfRequired(authzRequest, clientCtx.getOIDCClientInformation().getMetadata());
			return authzRequest;
		}
		
		// Retrieve and validate request JWT
		final RetrievedJWTClaimsSet retrievedClaims;
		
		try {
			// request_uri takes precedence when both request_uri and request are present.
			if (authzRequest.getRequestURI() != null) {
				retrievedClaims = retrieveAndValidate(
					authzRequest.getRequestURI(),
					clientCtx,
					tenantCtx);
			} else {
				// request param must contain JWT
				retrievedClaims = new RetrievedJWTClaimsSet(
					validate(authzRequest.getRequestObject(), clientCtx, tenantCtx),
					RetrievedJWTClaimsSet.Origin.INLINE);
			}
		} catch (JARException e) {
			ProviderLoggers.AUTHZ.info("[OP2414]{} Invalid request JWT or URI: {}", LogUtils.log(tenantCtx), e.getMessage());
			// JAR exceptions are turned into errors tied to the incoming request, so they can
			// redirect to the client.
			throw e.toGeneralException(authzRequest);
		}
		
		// Build final authorisation request
		AuthorizationEndpointConfiguration config = AuthorizationEndpointConfiguration.from(tenantCtx);
		
		AuthorizationRequest finalRequest = AuthorizationRequestAssembler.assemble(
			authzRequest,
			retrievedClaims.getJWTClaimsSet(),
			config.oAuthRequestJWTPolicy,
			config.openIDRequestJWTPolicy);
		
		// This check runs after assembly because the error redirect needs the merged request's
		// redirect URI and state.
		if (config.requireAllParamsInRequestJWT) {
			// Option for stronger integrity protection
			JARCompliance.ensureAllParametersPresentInJWTClaimsSet(
				authzRequest,
				finalRequest,
				retrievedClaims.getJWTClaimsSet());
		}
		
		// Only URL-fetched claims are cached. Cached and PAR claims are already stored, and inline
		// claims have no key.
		if (RetrievedJWTClaimsSet.Origin.URL.equals(retrievedClaims.getOrigin())) {
			// Cache the claims retrieved from the URL
			jwtClaimsCache.cacheRequestJWTClaims(
				authzRequest.getRequestURI(),
				new RequestJWTClaims(
					clientCtx.getClientID(),
					retrievedClaims.getJWTClaimsSet(),
					null, null,
					tenantCtx.getTenantID()),
				-1L);
		}
		
		return finalRequest;
	}
	
	
	/**
	 * Retrieves and validates the JWT claims set for the specified
	 * request URI and client. The JWT is loaded from the cache or remote
	 * URL.
	 *
	 * @param requestURI The request URI. Must not be {@code null}.
	 * @param clientCtx  The client context. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The retrieved JWT claims set.
	 *
	 * @throws InvalidRequestURIException    If the request URI is
	 *                                       invalid, unregistered,
	 *                                       JWT retrieval fails, expired
	 *                                       or already redeemed (for PAR
	 *                                       URIs only).
	 * @throws InvalidRequestObjectException If the JWT is invalid.
	 * @throws GeneralException              On an internal server error.
	 */
	RetrievedJWTClaimsSet retrieveAndValidate(final URI requestURI,
						  final ClientContext clientCtx,
						  final TenantContext tenantCtx)
		throws InvalidRequestURIException, InvalidRequestObjectException, GeneralException {
		
		// See if it's a locally issued JWT URI ref.
		boolean processingPAR = false;
		URI keyURI;
		
		// The HMAC is checked before the cache lookup, so a forged PAR URI never reaches the
		// cache.
		if (PARURI.matchesPrefix(requestURI)) {
			// Validate PAR URI HMAC before accessing the cache
			// to detect tampering
			if (! PARURI.validateHMAC(requestURI, tenantCtx)) {
				ProviderLoggers.AUTHZ.info("[OP2410]{} PAR URI with invalid HMAC: {}", LogUtils.log(tenantCtx), requestURI);
				throw new InvalidRequestURIException("Invalid PAR URI");
			}
			processingPAR = true;
			// Cache entries are keyed by the URI without its HMAC.
			keyURI = PARURI.stripHMAC(requestURI);
		} else {
			keyURI = requestURI;
		}
		
		// Check if JWT cached
		RequestJWTClaims requestClaims = processingPAR ? jwtClaimsCache.removeCachedRequestJWTClaims(keyURI) :
							jwtClaimsCache.getCachedRequestJWTClaims(keyURI);
		
		if (processingPAR) {
			if (requestClaims == null) {
				ProviderLoggers.AUTHZ.debug("[OP2411]{} Expired / redeemed PAR URI: {}", LogUtils.log(tenantCtx), requestURI);
				throw new InvalidRequestURIException("Expired / redeemed PAR URI");
			}
			
			// The PAR entry is already consumed by this point, so a cross-tenant attempt also
			// invalidates it.
			if (! tenantCtx.getIssuer().equals(requestClaims.getTenantIssuerInPAR())) {
				// Prevent PAR URI issued by different tenants to be used
				ProviderLoggers.AUTHZ.warn("[OP2410]{} Current issuer and PAR URI issuer don't match: iss={} request_uri_iss={}",
					LogUtils.log(tenantCtx),
					tenantCtx.getIssuer(),
					requestClaims.getTenantIssuerInPAR());
				throw new InvalidRequestURIException("Invalid PAR URI");
			}
		}
		
		// Cached claims were validated when they were stored and are returned without being
		// checked again.
		if (requestClaims != null) {
			return new RetrievedJWTClaimsSet(
				requestClaims.getClaimsSet(),
				RetrievedJWTClaimsSet.Origin.CACHE);
		}
		
		// Check if pre-registered request URI
		JARCompliance.ensureRegisteredRequestURI(requestURI, clientCtx.getOIDCClientInformation().getMetadata());
		
		
		// Retrieve JWT via URL
		JWT requestObject;
		try {
			requestObject = jwtRetriever.retrieveJWT(requestURI);
		} catch (IOException e) {
			ProviderLoggers.AUTHZ.info("[OP2416]{} Couldn't retrieve request JWT: {}: request_uri={} client_id={}",
				LogUtils.log(tenantCtx),
				e.getMessage(),
				requestURI,
				LogSanitizer.sanitize(clientCtx.getClientID()));
			// Retrieval failures are reported as request URI errors, not as request object errors.
			throw new InvalidRequestURIException("JWT retrieval failed or timed out: " + requestURI);
		}
		
		// Validate JWT and return
		JWTClaimsSet jwtClaimsSet = validate(
			requestObject,
			clientCtx,
			tenantCtx);
		
		return new RetrievedJWTClaimsSet(
			jwtClaimsSet,
			RetrievedJWTClaimsSet.Origin.URL);
	}
	
	
	/**
	 * Validates the specified JWT representing an authorisation request
	 * for the current client.
	 *
	 * @param requestObject The request object (JWT). Must not be
	 *                      {@code null}.
	 * @param clientCtx     The client context. Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The claims set of the verified JWT.
	 *
	 * @throws InvalidRequestObjectException If the JWT is invalid.
	 * @throws GeneralException              On an internal server error.
	 */
	public JWTClaimsSet validate(final JWT requestObject,
				     final ClientContext clientCtx,
				     final TenantContext tenantCtx)
		throws InvalidRequestObjectException, GeneralException {
		
		// Algorithms are checked against the tenant configuration before any key selection or
		// decryption.
		JARCompliance.ensureSupportedJOSEAlgorithm(requestObject, JARAlgorithmSupport.from(AuthorizationEndpointConfiguration.from(tenantCtx)));
		
		JARContext jarContext = new JARContext(clientCtx, tenantCtx);
		
		final JWTClaimsSet jarClaims;
		
		try {
			// A new processor is built for every call, so no per-request state is shared between
			// threads.
			jarClaims = createJWTProcessor().process(requestObject, jarContext);
		} catch (BadJWTException e) {
			// Invalid JWT claims set
			ProviderLoggers.AUTHZ.info("[OP2423]{} Invalid JAR: {}", LogUtils.log(tenantCtx), e.getMessage());
			throw new InvalidRequestObjectException("JWT claim set rejected: " + e.getMessage(), requestObject);
		} catch (BadJOSEException e) {
			// Invalid signature or non-matching / unsupported JWS / JWE header
			ProviderLoggers.AUTHZ.info("[OP2422]{} Invalid JAR: {}", LogUtils.log(tenantCtx), e.getMessage());
			throw new InvalidRequestObjectException("JWT rejected due to bad " +
				"signature / encryption, incorrect or missing client key, " +
				"unsupported JWS / JWE algorithm, or client not " +
				"compliant with registered JWS algorithm", requestObject);
		} catch (WrappedOAuth2Exception e) {
			ProviderLoggers.AUTHZ.info("[OP2421]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			// The key selectors and verifier wrap OAuth 2.0 errors so they can pass through the
			// JOSE processor; they are unwrapped here to keep their original type.
			if (e.getWrappedException() instanceof InvalidRequestObjectException) {
				throw (InvalidRequestObjectException) e.getWrappedException();
			} else if (e.getWrappedException() instanceof GeneralException) {
				throw (GeneralException) e.getWrappedException();
			} else {
				throw new ProviderException(e.getMessage(), e);
			}
		} catch (KeySourceException e) {
			ProviderLoggers.AUTHZ.info("[OP2420]{} Couldn't source client key for JAR: {}", LogUtils.log(tenantCtx), e.getMessage());
			// A key lookup failure is reported as the client's invalid request object, not as a
			// server error.
			throw new InvalidRequestObjectException("Couldn't source client secret or JWK set", requestObject);
		} catch (JOSEException e) {
			// Unexpected JWS or JWE exception
			ProviderLoggers.AUTHZ.error("[OP2415]{} Request JWT processing error: {}", LogUtils.log(tenantCtx), e.getMessage());
			throw new ProviderException(e.getMessage(), e);
		}
		
		// JARContext records whether a JWS was seen during processing. This catches plain JWTs,
		// and encrypted ones that carry no signature.
		if (AuthorizationEndpointConfiguration.from(tenantCtx).alwaysRequireSignedRequestJWT && ! jarContext.getJWSDetected()) {
			throw new InvalidRequestObjectException("Signed JWT required for all requests", jarClaims);
		}
		
		return jarClaims;
	}
}
