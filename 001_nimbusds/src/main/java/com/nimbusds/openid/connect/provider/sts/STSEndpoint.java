/*
 * Handles security token service requests over JAX-RS: it resolves the tenant from the Issuer and
 * Tenant-ID headers, parses the JSON body and its template, checks the bearer access token for
 * that template, then passes the request to the JAR, private_key_jwt or login_hint_token issuer
 * and returns the token. The issuers are built once in the constructor and shared by all requests.
 * The per-tenant configuration is created on first use and cached in the tenant context.
 */
package com.nimbusds.openid.connect.provider.sts;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.sts.ciba.InvalidSubjectSIDException;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenIssuer;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenRequest;
import com.nimbusds.openid.connect.provider.sts.clientauth.PrivateKeyJWTIssuer;
import com.nimbusds.openid.connect.provider.sts.clientauth.PrivateKeyJWTRequest;
import com.nimbusds.openid.connect.provider.sts.jar.JARIssuer;
import com.nimbusds.openid.connect.provider.sts.jar.JARRequest;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.utils.LogUtils;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Security token service (STS) endpoint.
 */
@ThreadSafe
@Path("/")
public class STSEndpoint extends Application {
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	/**
	 * The JAR issuer.
	 */
	private final JARIssuer jarIssuer;
	
	
	/**
	 * The private_key_jwt issuer.
	 */
	private final PrivateKeyJWTIssuer privateKeyJWTIssuer;
	
	
	/**
	 * The login_hint_token issuer.
	 */
	private final LoginHintTokenIssuer loginHintTokenIssuer;
	
	
	/**
	 * Supported STS templates.
	 */
	private static final Set<Template> SUPPORTED_TEMPLATES = Set.of(JARRequest.TEMPLATE, PrivateKeyJWTRequest.TEMPLATE, LoginHintTokenRequest.TEMPLATE);
	
	
	/**
	 * Response media type for JWTs.
	 */
	private static final MediaType MEDIA_TYPE_JWT = new MediaType("application", "jwt");
	
	
	/**
	 * Creates a new STS endpoint instance.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 */
	public STSEndpoint(@Context final ServletContext servletContext) {
		
		tenantResolver = ProviderContext.from(servletContext).getTenantResolver();
		
		ProviderLoggers.MAIN.info("[OP2900] Created new JAX-RS STS endpoint instance");
		
		// The client lookup passed to the JWT facility returns null for every client. The same
		// facility instance is shared by the JAR and private_key_jwt issuers.
		JWTFacility jwtFacility = new JWTFacility((clientID, jwksURI, forceRefresh, tenantCtx) -> null); // no client store
		
		jarIssuer = new JARIssuer(jwtFacility);
		privateKeyJWTIssuer = new PrivateKeyJWTIssuer(jwtFacility);
		
		loginHintTokenIssuer = new LoginHintTokenIssuer(
			ProviderContext.from(servletContext).getLoginHintTokenStore(),
			ProviderContext.from(servletContext).getSubjectSessionStore()
		);
	}
	
	
	/**
	 * The set holds only this instance, so the container serves requests with the issuers built in
	 * the constructor.
	 */
	@Override
	public Set<Object> getSingletons() {
		
		Set<Object> set = new HashSet<>();
		
		set.add(this);
		
		ProviderLoggers.MAIN.debug("[OP2901] Registered the STS endpoint with the JAX-RS container");
		
		return set;
	}
	
	
	/**
	 * Security token service (STS) request endpoint.
	 *
	 * @param authzHeader    The HTTP Authorization header, {@code null}
	 *                       if not specified.
	 * @param issuerHeader   The issuer identifier HTTP header,
	 *                       {@code null} if not specified.
	 * @param tidHeader      The tenant identifier HTTP header,
	 *                       {@code null} if not specified.
	 * @param jsonString     The JSON object body string, {@code null}
	 *                       if not specified.
	 *
	 * @return Response.
	 */
	@POST
	@Path("/issuer")
	@Consumes(value = { MediaType.APPLICATION_JSON })
	public Response issueToken(@HeaderParam("Authorization") final @Nullable String authzHeader,
				   @HeaderParam("Issuer") final @Nullable String issuerHeader,
				   @HeaderParam("Tenant-ID") final @Nullable String tidHeader,
				   final @Nullable String jsonString) {

		TenantContext tenantCtx;

		try {
			// The tenant is resolved before the body is read, so a tenant failure is logged
			// without tenant details and answered with the resolver's own error object.
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (TenantUnavailableException e) {
			ProviderLoggers.STS.error("[OP2903] Invalid STS request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());
		}

		JSONObject requestJSONObject;
		Template template;

		try {
			// A malformed body, a blank template and an unsupported template all raise a
			// ParseException, and each becomes a 400 response through the catch below.
			requestJSONObject = JSONObjectUtils.parse(jsonString);
			template = Template.parseFromRequest(requestJSONObject);
			
			if (! SUPPORTED_TEMPLATES.contains(template)) {
				throw new ParseException("Unsupported template");
			}
		} catch (ParseException e) {
			ProviderLoggers.STS.info("[OP2902]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// The first request for a tenant builds the configuration from the tenant properties and
		// caches it. Later requests reuse the cached instance.
		STSConfiguration config = STSConfiguration.from(tenantCtx);

		// All three conditions must hold for the check to be skipped. For example, a
		// login_hint_token request that sends an Authorization header is still validated even when
		// direct issue is allowed.
		boolean bypassAuthzCheck = LoginHintTokenRequest.TEMPLATE.equals(template) && config.loginHintToken_allowDirectIssue && StringUtils.isBlank(authzHeader);

		if (! bypassAuthzCheck) {

			try {
				// The map is keyed by the same three templates as the supported set, so the lookup
				// cannot miss here. If the template-specific token fails, the general token is
				// tried. When both fail, the template-specific error is rethrown, so the caller
				// sees that error and not the fallback's.
				config.apiAccessTokenSHA256Map.get(template).validateBearerAccessToken(authzHeader);
			} catch (WebApplicationException authEx) {
				try {
					config.apiAccessTokenSHA256.validateBearerAccessToken(authzHeader);
				} catch (WebApplicationException fallbackAuthEx) {
					throw authEx;
				}
			}
			// Validation has passed here, so the header is treated as present. This check runs
			// only when assertions are enabled.
			assert authzHeader != null;
		}
		
		String token;
		MediaType contentType;

		try {
			// Both JWT templates return a serialized JWT as application/jwt. A login_hint_token is
			// returned as its plain value.
			if (PrivateKeyJWTRequest.TEMPLATE.equals(template)) {
				token = privateKeyJWTIssuer.issue(PrivateKeyJWTRequest.parse(requestJSONObject), tenantCtx).serialize();
				contentType = MEDIA_TYPE_JWT;

			} else if (JARRequest.TEMPLATE.equals(template)) {

				token = jarIssuer.issue(JARRequest.parse(requestJSONObject), tenantCtx).serialize();
				contentType = MEDIA_TYPE_JWT;

			} else if (LoginHintTokenRequest.TEMPLATE.equals(template)) {

				try {
					token = loginHintTokenIssuer.issue(LoginHintTokenRequest.parse(requestJSONObject), tenantCtx).getValue();
				} catch (InvalidSubjectSIDException e) {
					ProviderLoggers.STS.info("[OP2906]{} Couldn't issue login_hint_token: Invalid native IdP app session ID", LogUtils.log(tenantCtx));
					return WebAPIErrorResponse.badRequest("Invalid native IdP app session ID (sub_sid)");
				}
				contentType = MediaType.TEXT_PLAIN_TYPE;

			} else {
				// The supported-template check above makes this branch unreachable.
				throw new ParseException("Unsupported template");
			}
		} catch (ParseException e) {
			// Parse failures in the template-specific request become a 400 that carries the parse
			// message.
			ProviderLoggers.STS.info("[OP2905]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		} catch (Exception e) {
			// Any other failure is logged with its message but answered with a generic server
			// error, so the message is not sent to the caller.
			ProviderLoggers.STS.error("[OP2904]{} {}", LogUtils.log(tenantCtx), e.getMessage());
			return WebAPIErrorResponse.serverError();
		}

		// On success the response is 200, with the content type chosen by the branch that issued
		// the token.
		return Response.status(200).
			type(contentType).
			entity(token).
			build();
	}
}
