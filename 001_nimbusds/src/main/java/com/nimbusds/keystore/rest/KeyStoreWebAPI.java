package com.nimbusds.keystore.rest;

import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.keystore.ConcurrentJWKSetModificationException;
import com.nimbusds.keystore.ECCurve;
import com.nimbusds.keystore.EdDSACurve;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetLengthExceedsStoreLimitException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.Loggers;
import com.nimbusds.keystore.NoEdDSAKey;
import com.nimbusds.keystore.Option;
import com.nimbusds.keystore.RSAKeyBitSize;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.keystore.util.JWKSetMask;
import com.nimbusds.keystore.util.JWKSetUtils;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.jwkset.validator.JWKIDValidator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The key store REST API endpoint.
 */
@ThreadSafe
@Path("/")
public class KeyStoreWebAPI extends Application {

	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * The key store.
	 */
	private final InfinispanKeyStore keyStore;


	/**
	 * Creates a new key store REST API endpoint.
	 *
	 * @param servletCtx The servlet context. Must not be {@code null}.
	 */
	public KeyStoreWebAPI(final @Context ServletContext servletCtx) {

		// Both attributes must be set on the servlet context by the launchers before JAX-RS builds
		// this resource. A missing attribute gives null here, and the checks below fail the
		// construction early instead of at the first request.
		tenantResolver = (TenantResolver) servletCtx.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		keyStore = (InfinispanKeyStore) servletCtx.getAttribute(KeyStoreLauncher.KEY_STORE_CTX_ATTRIBUTE_NAME);

		Objects.requireNonNull(tenantResolver);
		Objects.requireNonNull(keyStore);
	}

	
	/**
	 * Registers this class and the IllegalStateException mapper with the JAX-RS container. A class
	 * left out of this set is not served or applied.
	 */
	@Override
	public Set<Class<?>> getClasses() {

		Set<Class<?>> classes = new HashSet<>();
		classes.add(KeyStoreWebAPI.class);
		classes.add(IllegalStateExceptionMapper.class);

		Loggers.MAIN.debug("[KS2100] Registered the key store endpoint with the JAX-RS container");

		return classes;
	}


	/**
	 * Returns an invalid request HTTP response for the specified exception.
	 *
	 * @param e The exception.
	 *
	 * @return The invalid request HTTP response, with a JSON body.
	 */
	private static Response toResponse(final Exception e) {

		// Every client-side failure becomes a 400 with an OAuth 2.0 style invalid_request JSON
		// body. The exception message is passed through to the caller as the description.
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type(MediaType.APPLICATION_JSON)
			.entity(OAuth2Error.INVALID_REQUEST
				.setDescription("Bad request: " + e.getMessage())
				.toJSONObject()
				.toJSONString())
			.build();
	}


	/**
	 * Returns a no JWK set present response.
	 *
	 * @return The response, with a JSON body.
	 */
	private static Response noJWKSetResponse() {

		// Gives a 404 with a JSON error body when the context has no JWK set at all. This is kept
		// apart from the missing-key case below so callers can tell which one happened.
		ErrorObject errorObject = new ErrorObject(
			"not_found",
			"Context has no JWK set",
			404
		);

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(errorObject.toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Returns a "no JWK found in JWK set" response.
	 *
	 * @return The response, with a JSON body.
	 */
	private static Response noJWKResponse() {

		// Gives a 404 when the set exists but holds no key with the given kid.
		ErrorObject errorObject = new ErrorObject(
			"not_found",
			"JWK not found in set",
			404
		);

		return Response
			.status(Response.Status.NOT_FOUND)
			.type(MediaType.APPLICATION_JSON)
			.entity(errorObject.toJSONObject().toJSONString())
			.build();
	}


	/**
	 * Checks the authorisation against the correct tenant SHA-256 token
	 * hash (resolves the tenant context), and parses the key store
	 * context.
	 *
	 * @param authz     The bearer access token HTTP Authorization
	 *                  header. May be {@code null} if absent.
	 * @param issuerHeader The tenant issuer HTTP header. May be
	 *                     {@code null}.
	 * @param tidHeader The tenant ID HTTP header. May be {@code null}.
	 * @param ctxString A string representation of the specified key store
	 *                  context. Must not be {@code null}.
	 *
	 * @return The request context with the parsed key store context and
	 *         the resolved tenant context.
	 *
	 * @throws WebApplicationException If the tenant couldn't be resolved
	 *                                 or the key store context couldn't
	 *                                 be parsed.
	 */
	private RequestContext checkAccessAndContext(@Nullable final String authz,
						     @Nullable final String issuerHeader,
						     @Nullable final String tidHeader,
						     @Nullable final String ctxString) {

		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			Loggers.KEY_STORE.error("[KS0400] Invalid request: {}", e.getMessage());
			throw new WebApplicationException(toResponse(e));
		}
		
		TenantConfiguration tenantConfiguration = TenantConfiguration.from(tenantCtx);
		
		// Throws on a missing or mismatched bearer token. It runs after the tenant is resolved
		// because each tenant has its own token hash, so an unknown tenant fails with 400 before
		// any token check.
		tenantConfiguration.apiAccessTokenSHA256.validateBearerAccessToken(authz);
		
		// The token has been accepted by this point, so a null header cannot reach here. Asserts
		// are off unless the JVM enables them, so this line does not enforce the check.
		assert authz != null;
		
		final com.nimbusds.keystore.Context ctx;
		
		try {
			// The key store context is parsed only after the token check, so an unauthorised
			// caller gets the auth failure and not a parse error. The call also rejects a context
			// that is not enabled.
			ctx = com.nimbusds.keystore.Context.parseAndEnsureEnabled(ctxString);
		} catch (ParseException e) {
			throw new WebApplicationException(toResponse(e));
		}
		
		return new RequestContext(ctx, tenantCtx);
	}
	
	
	/**
	 * Parse and builds the key generation / rotation options.
	 * 
	 * @param rawRSASize   The RSA key bit size. May be {@code null}.
	 * @param rawECCurve   The EC curve. May be {@code null}.
	 * @param rawEdDSACurve   The EdDSA curve. May be {@code null}.
	 * @param skipEdDSA If {@code true} generation / rotation of any
	 *                     EdDSA (Ed25519) key should be skipped.
	 * @param revoke    If {@code true} all active keys must be revoked
	 *                  as compromised before the key generation is
	 *                  performed.
	 * 
	 * @return The key generation / rotation options.
	 */
	private Set<Option> parseOptions(final @Nullable String rawRSASize,
					 final @Nullable String rawECCurve,
					 final @Nullable String rawEdDSACurve,
					 final boolean skipEdDSA,
					 final boolean revoke) {
		
		// Each option is added only when its raw value is not blank. A null, empty or blank
		// parameter leaves the store defaults in place. A value that is present but cannot be
		// parsed ends the request with a 400.
		Set<Option> options = new HashSet<>();
		
		if (StringUtils.isNotBlank(rawRSASize)) {
			try {
				options.add(RSAKeyBitSize.parse(rawRSASize));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}

		if (StringUtils.isNotBlank(rawECCurve)) {
			try {
				options.add(ECCurve.parse(rawECCurve));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}

		if (StringUtils.isNotBlank(rawEdDSACurve)) {
			try {
				options.add(EdDSACurve.parse(rawEdDSACurve));
			} catch (ParseException e) {
				throw new WebApplicationException(toResponse(e));
			}
		}
		
		// The flags become marker options. The store receives them only as members of the set.
		if (skipEdDSA)
			options.add(NoEdDSAKey.INSTANCE);
		
		if (revoke)
			options.add(RevokeAllActiveKeysAsCompromised.INSTANCE);
		
		return options;
	}


	/**
	 * Endpoint for obtaining a JSON Web Key set (JWK set) associated
	 * with a key store context.
	 *
	 * @param authz         The bearer access token HTTP Authorization
	 *                      header. May be {@code null} if absent.
	 * @param issuerHeader  The tenant issuer HTTP header. May be
	 *                      {@code null}.
	 * @param tidHeader     The tenant ID HTTP header. May be
	 *                      {@code null}.
	 * @param ctxString     The key store context. Must not be
	 *                      {@code null}.
	 * @param skipCache     If {@code true} the cached (live) set will
	 *                      be discarded before returning the result.
	 * @param pkcs11Only    If {@code true} only the PKCS#11 keys will
	 *                      be returned in the JWK set.
	 *
	 * @return The JWK set with stripped private material.
	 */
	@GET
	@Path("/{ctx}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(final @HeaderParam("Authorization") String authz,
			    final @HeaderParam("Issuer") String issuerHeader,
			    final @HeaderParam("Tenant-ID") String tidHeader,
			    final @PathParam("ctx") String ctxString,
			    final @QueryParam("skip_cache") boolean skipCache,
			    final @QueryParam("pkcs11_only") boolean pkcs11Only) {

		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// A null result means the context has no JWK set yet. With skipCache set, the cached set
		// is dropped first, so the result comes from the store.
		JWKSet jwkSet = keyStore.peek(requestCtx.ctx(), skipCache, requestCtx.tenantCtx());

		if (jwkSet == null) {
			return noJWKSetResponse();
		}

		// The PKCS#11 filter runs before masking, so the masking applies only to the keys that are
		// returned.
		if (pkcs11Only) {
			jwkSet = JWKSetUtils.pkcs11Only(jwkSet);
		}

		// Private and sensitive key material is masked before serialisation. Every endpoint that
		// returns a set follows this rule.
		Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(jwkSet);

		return Response
			.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}
	
	
	/**
	 * Endpoint for obtaining the (timestamped) JWK sets associated
	 * with a key store context (the flat history).
	 *
	 * @param authz         The bearer access token HTTP Authorization
	 *                      header. May be {@code null} if absent.
	 * @param issuerHeader  The tenant issuer HTTP header. May be
	 *                      {@code null}.
	 * @param tidHeader     The tenant ID HTTP header. May be
	 *                      {@code null}.
	 * @param ctxString     The key store context. Must not be
	 *                      {@code null}.
	 *
	 * @return JSON object array with the masked JWK sets.
	 */
	@GET
	@Path("/{ctx}/history")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHistory(final @HeaderParam("Authorization") String authz,
			           final @HeaderParam("Issuer") String issuerHeader,
			           final @HeaderParam("Tenant-ID") String tidHeader,
			           final @PathParam("ctx") String ctxString) {

		// Access is checked before streaming starts. Once the response body is being written, an
		// error can no longer change the HTTP status.
		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// History entries are written one by one as the store emits them, so the full history is
		// never held in memory. The array start and end are written around the callback so the
		// output is a single JSON array, even when the history is empty.
		StreamingOutput streamer = output -> {

			JSONArrayWriter<JSONAwareMaskedJWKSet> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(output)));

			writer.writeStart();

			keyStore.getHistory(requestCtx.ctx(), (timeStampedContext, jwkSet) -> writer.accept(new JSONAwareMaskedJWKSet(jwkSet, timeStampedContext.ts())), requestCtx.tenantCtx());

			writer.writeEnd();
		};


		return Response.ok(streamer).build();
	}
	

	/**
	 * Endpoint for generating a JSON Web Key set (JWK set) and
	 * associating it with the key store context, the JWK set must not
	 * be already present.
	 *
	 * @param authz         The bearer access token HTTP Authorization
	 *                      header. May be {@code null} if absent.
	 * @param issuerHeader  The tenant issuer HTTP header. May be
	 *                      {@code null}.
	 * @param tidHeader     The tenant ID HTTP header. May be
	 *                      {@code null}.
	 * @param ctxString     The key store context. Must not be
	 *                      {@code null}.
	 * @param rawRSASize    The RSA key bit size, {@code null} if not
	 *                      specified.
	 * @param rawECCurve    The EC curve, {@code null} if not specified.
	 * @param rawEdDSACurve    The EdDSA curve, {@code null} if not specified.
	 * @param skipEdDSA If {@code true} generation of any EdDSA (Ed25519)
	 *                     key should be skipped.
	 * @param revoke    If {@code true} all active keys must be revoked
	 *                  as compromised before the key generation is
	 *                  performed.
	 *
	 * @return The JWK set with stripped private material.
	 */
	@POST
	@Path("/{ctx}/generate")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response generate(final @HeaderParam("Authorization") String authz,
				 final @HeaderParam("Issuer") String issuerHeader,
				 final @HeaderParam("Tenant-ID") String tidHeader,
				 final @PathParam("ctx") String ctxString,
				 final @FormParam("rsa") String rawRSASize,
				 final @FormParam("ec") String rawECCurve,
				 final @FormParam("eddsa") String rawEdDSACurve,
				 final @FormParam("no_eddsa") boolean skipEdDSA,
				 final @FormParam("revoke_all_active_as_compromised") boolean revoke) {

		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// Parse errors surface as 400 before any key is generated.
		Set<Option> options = parseOptions(rawRSASize, rawECCurve, rawEdDSACurve, skipEdDSA, revoke);

		JWKSet generatedJWKSet;

		try {
			// This only succeeds when no set exists for the context. An existing or static set
			// gives a 400, and success gives 201 Created.
			generatedJWKSet = keyStore.generate(requestCtx.ctx(), options, requestCtx.tenantCtx());
		} catch (StaticJWKSetException | JWKSetAlreadyPresentException e) {
			return toResponse(e);
		}

		Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(generatedJWKSet);

		return Response
			.status(Response.Status.CREATED)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	/**
	 * Endpoint for rotating (re-generating) a JWK set associated with
	 * the specified key store context. The JWK set must be present.
	 *
	 * @param authz         The bearer access token HTTP Authorization
	 *                      header. May be {@code null} if absent.
	 * @param issuerHeader  The tenant issuer HTTP header. May be
	 *                      {@code null}.
	 * @param tidHeader     The tenant ID HTTP header. May be
	 *                      {@code null}.
	 * @param ctxString     The key store context. Must not be
	 *                      {@code null}.
	 * @param rawRSASize    The RSA key bit size, {@code null} if not
	 *                      specified.
	 * @param rawECCurve    The EC curve, {@code null} if not specified.
	 * @param rawEdDSACurve    The EdDSA curve, {@code null} if not specified.
	 * @param skipEdDSA If {@code true} rotation of any EdDSA (Ed25519)
	 *                     key should be skipped.
	 *
	 * @return The JWK set with stripped private material.
	 */
	@POST
	@Path("/{ctx}/rotate")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response rotate(final @HeaderParam("Authorization") String authz,
			       final @HeaderParam("Issuer") String issuerHeader,
			       final @HeaderParam("Tenant-ID") String tidHeader,
			       final @PathParam("ctx") String ctxString,
			       final @FormParam("rsa") String rawRSASize,
			       final @FormParam("ec") String rawECCurve,
			       final @FormParam("eddsa") String rawEdDSACurve,
			       final @FormParam("no_eddsa") boolean skipEdDSA) {

		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// Rotation never revokes active keys. The revoke flag is always false here, and this
		// endpoint does not read that form parameter.
		Set<Option> options = parseOptions(rawRSASize, rawECCurve, rawEdDSACurve, skipEdDSA, false);

		JWKSet rotatedInJWKSet;

		try {
			// A set that is missing, static, too large for the store, or changed at the same time
			// by another request gives a 400. In the concurrent case the client may retry.
			rotatedInJWKSet = keyStore.rotate(requestCtx.ctx(), options, requestCtx.tenantCtx());
		} catch (StaticJWKSetException | JWKSetNotPresentException | JWKSetLengthExceedsStoreLimitException | ConcurrentJWKSetModificationException e) {
			return toResponse(e);
		}

		Map<String, Object> maskedJWKSet = JWKSetMask.maskSensitiveMaterial(rotatedInJWKSet);

		return Response
			.status(Response.Status.OK)
			.type(MediaType.APPLICATION_JSON)
			.entity(JSONObjectUtils.toJSONString(maskedJWKSet))
			.build();
	}


	/**
	 * Endpoint for removing (deleting) a JWK from a key store context.
	 * The specified JWK set must already be present.
	 *
	 * @param authz         The bearer access token HTTP Authorization
	 *                      header. May be {@code null} if absent.
	 * @param issuerHeader  The tenant issuer HTTP header. May be
	 *                      {@code null}.
	 * @param tidHeader     The tenant ID HTTP header. May be
	 *                      {@code null}.
	 * @param ctxString     The key store context. Must not be
	 *                      {@code null}.
	 * @param kidString     The identifier (kid) of the JWK to delete.
	 *                      Must not be {@code null}.
	 *
	 * @return 204 No Content on success, 404 Not Found if the JWK (by
	 *         ID) is not found, 400 Bad Request on other errors.
	 */
	@DELETE
	@Path("/{ctx}/{kid}")
	public Response delete(final @HeaderParam("Authorization") String authz,
			       final @HeaderParam("Issuer") String issuerHeader,
			       final @HeaderParam("Tenant-ID") String tidHeader,
			       final @PathParam("ctx") String ctxString,
			       final @PathParam("kid") String kidString) {

		RequestContext requestCtx = checkAccessAndContext(authz, issuerHeader, tidHeader, ctxString);

		// The kid is validated before the store is touched, so a malformed ID gets a 400 and never
		// reaches the store.
		if (! JWKIDValidator.isValid(kidString)) {
			return Response
				.status(Response.Status.BAD_REQUEST)
				.type(MediaType.APPLICATION_JSON)
				.entity(OAuth2Error.INVALID_REQUEST
					.setDescription("Bad request: Illegal JWK ID (kid)")
					.toJSONObject()
					.toJSONString())
				.build();
		}

		try {
			// Only a key in the revoked state can be removed. Removing an active key gives a 400,
			// while an unknown kid gives a 404 and not a 400.
			keyStore.remove(requestCtx.ctx(), kidString, requestCtx.tenantCtx());
		} catch (StaticJWKSetException | JWKSetNotPresentException | JWKNotInRevokedStateException | ConcurrentJWKSetModificationException e) {
			return toResponse(e);
		} catch (JWKIDNotFoundException e) {
			return noJWKResponse();
		}

		// A successful removal returns 204 No Content with no body.
		return Response
			.status(Response.Status.NO_CONTENT)
			.build();
	}
}
