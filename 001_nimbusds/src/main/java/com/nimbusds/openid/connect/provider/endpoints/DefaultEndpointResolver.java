/*
 * Builds the URI of each OpenID Provider endpoint for an issuer. Endpoints with a fixed location
 * append a constant path to the issuer through IssuerUtils.appendPath. Endpoints whose location a
 * tenant can configure are handled differently: the authorisation, logout and check-session iframe
 * endpoints come from their configuration objects, and the policy, terms of service and service
 * docs pages come from tenant properties. Each configured value is handed, together with the
 * tenant's issuer, to IssuerUtils.makeAbsolute. The class keeps no fields, so its methods can be
 * called in any order and from any thread.
 */
package com.nimbusds.openid.connect.provider.endpoints;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.checksession.CheckSessionConfiguration;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutEndpointConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.util.Properties;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

@ThreadSafe
public class DefaultEndpointResolver implements EndpointResolver {
	
	
	/**
	 * Reads an optional URI property from the tenant properties. The second argument to getOptURI
	 * is null, so a missing property comes back as null rather than causing an error.
	 */
	private static @Nullable URI parseOptURI(final Properties props,
						 final String propName) {

		try {
			return new PropertyRetriever(props).getOptURI(propName, null);

		} catch (PropertyParseException e) {

			// The method declares no checked exception, so a malformed URI value surfaces here as
			// a ProviderException carrying only the parse message. The error is raised on every
			// resolve call that reads that property.
			throw new ProviderException(e.getMessage());
		}
	}

	
	@Override
	public URI resolveJWKSetURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/jwks.json");
	}

	@Override
	public URI resolveSignedJWKSetURI(final Issuer issuer) {
		return IssuerUtils.appendPath(issuer, "/jwks.jwt");
	}

	@Override
	public URI resolvePAREndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/par");
	}

	@Override
	public URI resolveAuthorizationEndpointURI(final TenantContext tenantCtx) {

		// The configured endpoint may be relative, so it is resolved against this tenant's own
		// issuer rather than a shared base.
		return IssuerUtils.makeAbsolute(
			tenantCtx.getIssuer(),
			AuthorizationEndpointConfiguration
				.from(tenantCtx)
				.endpoint
		);
	}

	@Override
	public URI resolveTokenEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/token");
	}

	@Override
	public URI resolveIntrospectionEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/token/introspect");
	}

	@Override
	public URI resolveRevocationEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/token/revoke");
	}

	@Override
	public URI resolveUserInfoEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/userinfo");
	}

	@Override
	public @Nullable URI resolveEndSessionEndpointURI(final TenantContext tenantCtx) {

		return IssuerUtils.makeAbsolute(
			tenantCtx.getIssuer(),
			LogoutEndpointConfiguration
				.from(tenantCtx)
				.endpoint
		);
	}

	@Override
	public URI resolveRegistrationEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/clients");
	}

	@Override
	public @Nullable URI resolveCheckSessionIframeURI(final TenantContext tenantCtx) {
		return IssuerUtils.makeAbsolute(
			tenantCtx.getIssuer(),
			CheckSessionConfiguration.from(tenantCtx).iframe
		);
	}

	@Override
	public URI resolvePolicyURI(final TenantContext tenantCtx) {

		// The policy, terms of service and service docs resolvers share this pattern, differing
		// only in the property name read: op.policy, op.tos or op.serviceDocs.
		return IssuerUtils.makeAbsolute(
			tenantCtx.getIssuer(),
			parseOptURI(tenantCtx.getTenantProperties(), "op.policy")
		);
	}

	@Override
	public URI resolveTermsOfServiceURI(final TenantContext tenantCtx) {

		return IssuerUtils.makeAbsolute(
			tenantCtx.getIssuer(),
			parseOptURI(tenantCtx.getTenantProperties(), "op.tos")
		);
	}

	@Override
	public URI resolveServiceDocsURI(final TenantContext tenantCtx) {

		return IssuerUtils.makeAbsolute(
			tenantCtx.getIssuer(),
			parseOptURI(tenantCtx.getTenantProperties(), "op.serviceDocs")
		);
	}

	@Override
	public @Nullable URI resolveCIBAEndpointURI(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/ciba");
	}


	@Override
	public URI resolveFederationRegistrationEndpoint(final Issuer issuer) {

		return IssuerUtils.appendPath(issuer, "/federation/clients");
	}
}
