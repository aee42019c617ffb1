package com.nimbusds.openid.connect.provider.common.request.context;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.tenants.manager.IssuerAliases;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.Tenant;
import com.nimbusds.tenants.manager.TenantContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Request context.
 */
public final class RequestContext implements TenantContext, HTTPRequestContext {
	
	
	/**
	 * Empty request context.
	 */
	public static final RequestContext EMPTY;


	static {
		// The placeholder issuer and token URL are fixed literals, so the MalformedURLException
		// can't occur in practice. It is rethrown unchecked because a static initialiser may not
		// throw checked exceptions.
		try {
			Properties props = new Properties();
			props.setProperty("op.issuer", "https://openid.example.com");
			// The EMPTY context is a shared static instance. Its DPoP fields are mutable, so
			// setting them on EMPTY affects every user of it.
			EMPTY = new RequestContext(
				new Tenant(props),
				new HTTPRequest(HTTPRequest.Method.GET, new URL("https://openid.example.com/token")),
				null);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * The tenant context.
	 */
	private final TenantContext tenantContext;
	
	
	/**
	 * The HTTP request.
	 */
	private final HTTPRequest httpRequest;


	/**
	 * Client X.509 certificate confirmation (if any, for mTLS).
	 */
	private final @Nullable X509CertificateConfirmation clientCertCnf;


	/**
	 * JWK thumbprint confirmation for a verified DPoP request (if any).
	 */
	private @Nullable JWKThumbprintConfirmation jwkCnf;


	/**
	 * The access token hash for a verified DPoP request (if any).
	 */
	private @Nullable Base64URL athDPoP;


	/**
	 * Creates a new request context.
	 *
	 * @param tenantContext The tenant (issuer) context. Must not be
	 *                      {@code null}.
	 * @param httpRequest   The HTTP request. Must not be {@code null}.
	 * @param certConf      The client X.509 certificate confirmation,
	 *                      {@code null} if none.
	 */
	public RequestContext(final TenantContext tenantContext,
			      final HTTPRequest httpRequest,
			      final @Nullable X509CertificateConfirmation certConf) {

		// Both the tenant context and the HTTP request are required, and null fails here rather
		// than later in the delegating getters.
		this.tenantContext = Objects.requireNonNull(tenantContext);
		this.httpRequest = Objects.requireNonNull(httpRequest);

		this.clientCertCnf = certConf;
	}


	/**
	 * The TenantContext methods below all delegate unchanged to the wrapped tenant context.
	 */
	@Override
	public boolean isSingleTenantDeployment() {
		return tenantContext.isSingleTenantDeployment();
	}


	@Override
	public boolean isMultiTenantDeployment() {
		return tenantContext.isMultiTenantDeployment();
	}


	@Override
	public Issuer getIssuer() {
		return tenantContext.getIssuer();
	}


	@Override
	public IssuerAliases getIssuerAliases() {
		return tenantContext.getIssuerAliases();
	}


	@Override
	public @Nullable TID getTenantID() {
		return tenantContext.getTenantID();
	}


	@Override
	public boolean isEnabled() {
		return tenantContext.isEnabled();
	}


	@Override
	public Properties getTenantProperties() {
		return tenantContext.getTenantProperties();
	}


	@Override
	public <T> T getAttribute(final String key, final Class<T> clazz) {
		return tenantContext.getAttribute(key, clazz);
	}


	/**
	 * Attributes are stored in the shared tenant context, not per request, so they outlive this
	 * request.
	 */
	@Override
	public void setAttribute(final String key, final Object object) {
		tenantContext.setAttribute(key, object);
	}


	@Override
	public Set<String> getAttributeNames() {
		return tenantContext.getAttributeNames();
	}


	/**
	 * Returns the HTTP request.
	 *
	 * @return The HTTP request.
	 */
	@Override
	public HTTPRequest getHTTPRequest() {
		return httpRequest;
	}

	
	/**
	 * Returns the client IP address.
	 *
	 * @return The IP address, {@code null} if not specified.
	 */
	@Deprecated
	public @Nullable String getClientIPAddress() {
		return httpRequest.getClientIPAddress();
	}


	/**
	 * Returns the optional client X.509 certificate confirmation.
	 *
	 * @return The client X.509 certificate confirmation, {@code null}
	 *         if none.
	 */
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmation() {
		return clientCertCnf;
	}


	/**
	 * Sets the JWK thumbprint confirmation for a verified DPoP request.
	 *
	 * @param jwkCnf The JWK thumbprint confirmation.
	 */
	public void setJWKThumbprintConfirmationForVerifiedDPoP(final @Nullable JWKThumbprintConfirmation jwkCnf) {
		// This must be set only after DPoP proof verification succeeds, since getters treat a
		// non-null value as verified.
		this.jwkCnf = jwkCnf;
	}


	/**
	 * Returns the JWK thumbprint confirmation for a verified DPoP
	 * request.
	 *
	 * @return The JWK thumbprint confirmation, {@code null} if none.
	 */
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmationForVerifiedDPoP() {
		return jwkCnf;
	}


	/**
	 * Parses and sets the access token hash from the specified claims
	 * set for a verified DPoP request.
	 *
	 * @param dPoPClaimsSet The DPoP claims set, must not be
	 *                      {@code null}.
	 */
	public void parseAccessTokenHashForVerifiedDPoP(final JWTClaimsSet dPoPClaimsSet) {

		// A non-string ath claim is silently ignored. In that case any previously set hash is kept
		// rather than cleared.
		try {
			String athValue = dPoPClaimsSet.getStringClaim("ath");

			// A missing ath claim clears the stored hash to null.
			athDPoP = athValue != null
					? new Base64URL(athValue)
					: null;

		} catch (ParseException e) {
			// ignore
		}
	}


	/**
	 * Sets the access token hash for a verified DPoP request.
	 *
	 * @param athDPoP The access token hash, {@code null} if none.
	 */
	public void setAccessTokenHashForVerifiedDPoP(final @Nullable Base64URL athDPoP) {
		this.athDPoP = athDPoP;
	}


	/**
	 * Returns the access token hash for a verified DPoP request.
	 *
	 * @return The access token hash, {@code null} if none.
	 */
	public @Nullable Base64URL getAccessTokenHashForVerifiedDPoP() {
		return athDPoP;
	}
}
