/*
 * Serves a POST at the root path that turns an access token into a web session cookie. The
 * constructor takes the tenant resolver, the TLS proxy certificate header setting, the
 * authorization and subject session stores and the DPoP checker from the provider context once.
 * Each request then goes through these steps: build an HTTP request, resolve the tenant context,
 * load that tenant's bootstrap configuration, parse the Authorization header, read any existing
 * session cookie, and pass all of it to the bootstrapper. A returned SID becomes a Set-Cookie
 * built from the tenant's cookie settings. Each failure maps to its own error response and meter.
 */
package com.nimbusds.openid.connect.provider.wsb;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.oauth2.sdk.token.DPoPTokenError;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.provider.ProviderContext;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.ProviderSpec;
import com.nimbusds.openid.connect.provider.common.AccessForbiddenException;
import com.nimbusds.openid.connect.provider.common.InvalidTokenException;
import com.nimbusds.openid.connect.provider.common.WebAPIErrorResponse;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.tls.ClientX509CertificateExtractor;
import com.nimbusds.tenants.manager.TenantUnavailableException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The JAX-RS web session bootstrap endpoint.
 */
@ThreadSafe
@jakarta.ws.rs.Path("/")
public class WebSessionBootstrapEndpoint extends Application {


	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestCtxResolver;


	/**
	 * Extracts X.509 certificates presented by OAuth 2.0 clients over
	 * mutual TLS.
	 */
	private final ClientX509CertificateExtractor clientCertExtractor;


	/**
	 * The web session bootstrapper.
	 */
	private final WebSessionBootstrapper bootstrapper;


	/**
	 * The metrics.
	 */
	private final WebSessionBoostrapEndpointMeters meters;


	/**
	 * Creates a new JAX-RS web session bootstrap endpoint instance.
	 *
	 * @param servletContext The servlet context. Must not be
	 *                       {@code null}.
	 **/
	public WebSessionBootstrapEndpoint(final @Context ServletContext servletContext) {

		ProviderContext ctx = ProviderContext.from(servletContext);

		// The request context resolver
		this.requestCtxResolver = new RequestContextResolver(ctx.getTenantResolver());

		// The extractor is given the header name that a TLS termination proxy uses to forward the
		// client certificate.
		clientCertExtractor = new ClientX509CertificateExtractor(ctx.getTLSConfiguration().clientX509CertHeader, ProviderLoggers.WSB);

		this.bootstrapper = new WebSessionBootstrapper(
				ctx.getAuthorizationStore(),
				ctx.getSubjectSessionStore(),
				ctx.getDPoPSingleUserChecker());

		this.meters = new WebSessionBoostrapEndpointMeters();

		ProviderLoggers.MAIN.info("[OP2610] Created new JAX-RS web session bootstrap endpoint instance");
	}


	/**
	 * Returning this instance as the only singleton makes the container reuse it for all requests.
	 * The per-request state therefore stays in locals, and the shared fields are final.
	 */
	@Override
	public Set<Object> getSingletons() {

		Set<Object> set = new HashSet<>();
		set.add(this);

		ProviderLoggers.MAIN.debug("[OP2611] Registered the web session bootstrap endpoint with the JAX-RS container");

		return set;
	}


	/**
	 * Web session bootstrap.
	 *
	 * @param authzHeader    The HTTP {@code Authorization} header.
	 * @param dPoPHeader     The HTTP {@code DPoP} header.
	 * @param servletRequest The servlet request. Must not be
	 *                       {@code null}.
	 *
	 * @return Web session bootstrap response.
	 */
	@jakarta.ws.rs.Path("/")
	@POST
	public Response bootstrap(final @HeaderParam("Authorization") @Nullable String authzHeader,
				  final @HeaderParam("DPoP") @Nullable String dPoPHeader,
				  final @Context HttpServletRequest servletRequest) {

		assert servletRequest != null;

		// Parse the request and resolve the tenant ID
		final RequestContext requestCtx;
		try {
			// The proxy-forwarded certificate is attached to httpRequest before tenant resolution,
			// so the request passed to resolve already carries it.
			HTTPRequest httpRequest = JakartaServletUtils.createHTTPRequest(servletRequest);
			
			// Check if some server-to-server proxy provides an X.509
			// certificate for TLS client auth, may be discarded
			clientCertExtractor.extractClientCertificatePassedByTLSTerminationProxy(servletRequest, httpRequest);

			requestCtx = requestCtxResolver.resolve(httpRequest);

		} catch (TenantUnavailableException e) {

			// An unavailable tenant counts as an invalid request, and the error object comes from
			// the exception itself.
			meters.invalidRequestErrors.mark();

			ProviderLoggers.WSB.error("[OP2612] Invalid web session bootstrap request: {}", e.getMessage());
			return WebAPIErrorResponse.forErrorObject(e.toErrorObject());

		} catch (IOException e) {

			// An IOException here comes from building the HTTP request or resolving the tenant, so
			// it is reported as a server error.
			meters.serverErrors.mark();

			ProviderLoggers.WSB.error("[OP2614] {}", e.getMessage());
			return WebAPIErrorResponse.serverError();
		}

		final WebSessionBootstrapConfiguration config = WebSessionBootstrapConfiguration.from(requestCtx);

		// Each tenant has its own configuration, so the endpoint can be off for one tenant and on
		// for another.
		if (! config.enable) {

			meters.forbiddenErrors.mark();

			return WebAPIErrorResponse.disabled("The web session bootstrap endpoint is disabled");
		}

		// A null or blank header skips this block and falls through to the 401 missing-token
		// response at the end.
		if (StringUtils.isNotBlank(authzHeader)) {

			// Parse the access token
			final AccessToken accessToken;
			try {
				// The header is parsed with DPoP given as the token type. A malformed header
				// yields 400 before any cookie or store lookup.
				accessToken = AccessToken.parse(authzHeader, AccessTokenType.DPOP);
			} catch (ParseException e) {

				meters.invalidRequestErrors.mark();

				return WebAPIErrorResponse.badRequest(e.getMessage());
			}


			// Get the current web session cookie
			final String sidCookieValue = getCookieValue(servletRequest, config.cookie.name);

			// Convert cookie value to SID
			final SID currentSID = sidCookieValue == null ? null : new SID(sidCookieValue);


			// Begin or continue web session (if any)
			final SID sid;
			try {
				// currentSID is null when the request has no session cookie. A null result means
				// no session cookie is to be set.
				sid = bootstrapper.bootstrap(accessToken, dPoPHeader, currentSID, requestCtx);
			} catch (InvalidTokenException e) {

				meters.invalidTokenErrors.mark();

				return WebAPIErrorResponse.forErrorObject(e.getErrorObject());

			} catch (AccessForbiddenException e) {
				// This branch marks no meter, unlike the other error branches.
				return Response
					.status(Response.Status.FORBIDDEN)
					.type("application/json")
					.entity(new ErrorObject("forbidden", e.getMessage()).toJSONObject().toString())
					.build();
			}

			// Success is counted once the bootstrapper returns, whether or not a SID was issued.
			meters.successfulRequests.mark();

			// Prepare the response
			var cacheControl = new CacheControl();
			// The response may carry a session cookie, so caches must not store it or alter it.
			cacheControl.setNoStore(true);
			cacheControl.setNoTransform(true);

			// Without a SID the reply is 204 with no Set-Cookie, so any cookie the client already
			// holds is left as it is.
			if (sid == null) {
				return Response
					.status(Response.Status.NO_CONTENT)
					.cacheControl(cacheControl)
					.build();
			}

			return Response
				.status(Response.Status.NO_CONTENT)
				.cookie(createCookie(sid, config))
				.cacheControl(cacheControl)
				.build();

		}

		// Missing access token
		meters.invalidTokenErrors.mark();

		// Two WWW-Authenticate headers are sent, one per scheme. The DPoP header lists the
		// accepted JWS algorithms so the client can choose either scheme.
		return Response
			.status(Response.Status.UNAUTHORIZED)
			.header(HttpHeaders.WWW_AUTHENTICATE, BearerTokenError.MISSING_TOKEN.toWWWAuthenticateHeader())
			.header(HttpHeaders.WWW_AUTHENTICATE, DPoPTokenError.MISSING_TOKEN.setJWSAlgorithms(ProviderSpec.DPOP_JWS_ALGS).toWWWAuthenticateHeader())
			.type("application/json")
			.entity(new ErrorObject("missing_token", "Unauthorized: Missing access token").toJSONObject().toString())
			.build();
	}


	static NewCookie createCookie(final SID sid, final WebSessionBootstrapConfiguration config) {

		assert config.cookie != null;

		// No max age or expiry is set, so the cookie lasts only for the browser session. Its
		// attributes all come from the tenant's cookie configuration.
		return new NewCookie.Builder(config.cookie.name)
			.value(sid.toString())
			.domain(config.cookie.domain)
			.path(config.cookie.path)
			.secure(config.cookie.secure)
			.httpOnly(config.cookie.httpOnly)
			.sameSite(config.cookie.sameSite)
			.build();
	}


	@SuppressWarnings("DuplicatedCode")
	private @Nullable String getCookieValue(final HttpServletRequest servletRequest,
						final String cookieName) {

		// The servlet API returns null rather than an empty array when the request carries no
		// cookies.
		if (servletRequest.getCookies() != null) {

			for (Cookie cookie : servletRequest.getCookies()) {
				// Names are compared case-sensitively, and the first match wins when there are
				// duplicates.
				if (cookieName.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}

		// A null here leads bootstrap to pass a null current SID to the bootstrapper.
		return null;
	}
}
