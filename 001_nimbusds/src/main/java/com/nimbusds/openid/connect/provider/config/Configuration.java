package com.nimbusds.openid.connect.provider.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.assurance.AssuranceConfiguration;
import com.nimbusds.openid.connect.provider.authz.AuthorizationEndpointConfiguration;
import com.nimbusds.openid.connect.provider.checksession.CheckSessionConfiguration;
import com.nimbusds.openid.connect.provider.ciba.CIBAConfiguration;
import com.nimbusds.openid.connect.provider.dpop.DPoPConfiguration;
import com.nimbusds.openid.connect.provider.federation.FederationConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenConfiguration;
import com.nimbusds.openid.connect.provider.idtoken.SubjectCodec;
import com.nimbusds.openid.connect.provider.logout.channel.back.BackChannelLogoutConfiguration;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutEndpointConfiguration;
import com.nimbusds.openid.connect.provider.par.PARConfiguration;
import com.nimbusds.openid.connect.provider.rar.RARConfiguration;
import com.nimbusds.openid.connect.provider.reg.ClientRegistryConfiguration;
import com.nimbusds.openid.connect.provider.splash.SplashPage;
import com.nimbusds.openid.connect.provider.sso.SSOConfiguration;
import com.nimbusds.openid.connect.provider.sts.STSConfiguration;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.TokenEndpointConfiguration;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoConfiguration;
import com.nimbusds.openid.connect.provider.wsb.WebSessionBootstrapConfiguration;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Map;
import java.util.Properties;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * OpenID Provider (OP) configuration.
 */
@Immutable
public final class Configuration implements LoggableConfiguration {


	/**
	 * The prefix for OpenID Provider (OP) configuration properties.
	 */
	public static final String PREFIX = "op.";


	/**
	 * The (required) OP / AS issuer URI.
	 */
	public final Issuer issuer;


	/**
	 * The issuer alias mode, defaults to
	 * {@link IssuerAliasMode#MIGRATION}.
	 */
	public final IssuerAliasMode issuerAliasMode;


	/**
	 * The optional policy URI.
	 */
	public final URI policy;


	/**
	 * The optional terms of service URI.
	 */
	public final URI tos;


	/**
	 * The optional service documentation URI.
	 */
	public final URI serviceDocs;


	/**
	 * The splash page information.
	 */
	public final SplashPage splashPage;


	/**
	 * The optional custom metadata.
	 */
	public final Map<String,?> customMetadata;


	/**
	 * The optional overlay fragment to apply to the published OP / AS
	 * metadata.
	 */
	public final JSONObject metadataOverlay;
	
	
	/**
	 * Client registry configuration.
	 */
	public final ClientRegistryConfiguration reg;


	/**
	 * Single sign-on configuration.
	 */
	public final SSOConfiguration sso;


	/**
	 * Pairwise subjects configuration.
	 */
	public final SubjectCodec.Configuration pairwiseSubjects;

	
	/**
	 * ID Token configuration.
	 */
	public final IDTokenConfiguration idToken;


	/**
	 * Rich Authorization Request configuration.
	 */
	public final RARConfiguration rar;


	/**
	 * Pushed Authorization Requests configuration.
	 */
	public final PARConfiguration par;


	/**
	 * Authorisation endpoint configuration.
	 */
	public final AuthorizationEndpointConfiguration authz;


	/**
	 * Token endpoint configuration.
	 */
	public final TokenEndpointConfiguration token;


	/**
	 * User info endpoint configuration.
	 */
	public final UserInfoConfiguration userinfo;


	/**
	 * Logout endpoint configuration.
	 */
	public final LogoutEndpointConfiguration logout;


	/**
	 * Back-channel logout configuration.
	 */
	public final BackChannelLogoutConfiguration backChannelLogout;


	/**
	 * Check session endpoint configuration.
	 */
	public final CheckSessionConfiguration checkSession;


	/**
	 * Web session bootstrap endpoint configuration.
	 */
	public WebSessionBootstrapConfiguration webSessionBootstrap;


	/**
	 * Client-initiated backchannel authentication (CIBA) endpoint
	 * configuration.
	 */
	public final CIBAConfiguration ciba;


	/**
	 * Federation endpoints configuration.
	 */
	public final FederationConfiguration federation;


	/**
	 * Assurance (verifiable identity verification) endpoints
	 * configuration.
	 */
	public final AssuranceConfiguration assurance;


	/**
	 * Security Token Service (STS) endpoint configuration.
	 */
	public final STSConfiguration sts;


	/**
	 * Demonstration of Proof-of-Possession (DPoP) configuration.
	 */
	public final DPoPConfiguration dpop;
	
	
	/**
	 * TLS / mTLS configuration.
	 */
	public final TLSConfiguration tls;


	/**
	 * Creates a new OpenID Provider (OP) configuration.
	 *
	 * @param props The configuration properties. Must not be
	 *              {@code null}.
	 *
	 * @throws ConfigurationException If a required configuration property
	 *                                is missing or has an illegal value.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {

		// All property parse failures below are funnelled into the single catch at the end. From
		// there they are rethrown as a ConfigurationException naming the property key.
		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			issuer = new Issuer(pr.getString(PREFIX + "issuer"));

			// The default is MIGRATION when the property is absent.
			issuerAliasMode = pr.getOptEnum(PREFIX + "issuerAliasMode", IssuerAliasMode.class, IssuerAliasMode.MIGRATION);

			String uriString = pr.getOptString(PREFIX + "policy", null);

			// The policy, tos and serviceDocs URIs are optional and stay null when unset. A
			// malformed value fails the whole configuration.
			if (uriString != null) {
				try {
					policy = new URI(uriString);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "policy", uriString);
				}
			} else {
				policy = null;
			}

			uriString = pr.getOptString(PREFIX + "tos", null);

			if (uriString != null) {
				try {
					tos = new URI(uriString);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "tos", uriString);
				}
			} else {
				tos = null;
			}

			uriString = pr.getOptString(PREFIX + "serviceDocs", null);

			if (uriString != null) {
				try {
					serviceDocs = new URI(uriString);
				} catch (URISyntaxException e) {
					throw new PropertyParseException("Invalid URI: " + e.getMessage(), PREFIX + "serviceDocs", uriString);
				}
			} else {
				serviceDocs = null;
			}

			try {
				// Without a configured value the default splash page URI is used.
				splashPage = SplashPage.parse(pr.getOptURI(PREFIX + "splashPage", SplashPage.DEFAULT.getURI()));
			} catch (ParseException e) {
				throw new PropertyParseException("Illegal splash page URI: " + e.getMessage(), PREFIX + "splashPage");
			}

			try {
				// Returns null when the property is unset, which log() reports as "none".
				customMetadata = CustomMetadataUtils.parse(pr.getOptString(PREFIX + "customMetadata", null));
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				throw new PropertyParseException("Invalid JSON object", PREFIX + "customMetadata");
			}

			try {
				metadataOverlay = CustomMetadataUtils.parse(pr.getOptString(PREFIX + "metadataOverlay", null));
			} catch (com.nimbusds.oauth2.sdk.ParseException e) {
				throw new PropertyParseException("Invalid JSON object", PREFIX + "metadataOverlay");
			}

			// Each sub-configuration parses the same full property set and reads its own keys.
			reg = new ClientRegistryConfiguration(props);
			sso = new SSOConfiguration(props);
			pairwiseSubjects = new SubjectCodec.Configuration(props);
			idToken = new IDTokenConfiguration(props);
			rar = new RARConfiguration(props);
			par = new PARConfiguration(props);
			authz = new AuthorizationEndpointConfiguration(props);
			token = new TokenEndpointConfiguration(props);
			userinfo = new UserInfoConfiguration(props);
			logout = new LogoutEndpointConfiguration(props);
			backChannelLogout = new BackChannelLogoutConfiguration(props);
			checkSession = new CheckSessionConfiguration(props);
			webSessionBootstrap = new WebSessionBootstrapConfiguration(props);
			ciba = new CIBAConfiguration(props);
			federation = new FederationConfiguration(props);
			assurance = new AssuranceConfiguration(props);
			sts = new STSConfiguration(props);
			dpop = new DPoPConfiguration(props);
			tls = new TLSConfiguration(props);
			
			// This runs last because it cross-checks token endpoint and TLS settings that must
			// already be parsed.
			doFinalTopLevelChecks();
			
		} catch (PropertyParseException e) {

			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	private void doFinalTopLevelChecks()
		throws PropertyParseException {
		
		// mTLS client authentication needs the certificate header configured. Without it, no
		// client certificate could reach the token endpoint.
		if (token.authMethods.contains(ClientAuthenticationMethod.TLS_CLIENT_AUTH) ||
			token.authMethods.contains(ClientAuthenticationMethod.SELF_SIGNED_TLS_CLIENT_AUTH)) {
			
			if (tls.clientX509CertHeader == null) {
				// The reported key is op.token.clientX509CertHeader, even though the value is read
				// from the TLS configuration.
				throw new PropertyParseException("An op.token.clientX509CertHeader must be configured for mTLS client authentication", Configuration.PREFIX + "token.clientX509CertHeader");
			}
		}
	}


	/**
	 * Logs a summary of the configuration.
	 */
	@Override
	public void log() {

		// An invalid issuer only produces a warning here and does not stop startup.
		if (issuer.isValid()) {
			ProviderLoggers.MAIN.info("[OP0000] OP / AS issuer: {}", issuer);
			
		} else {
			ProviderLoggers.MAIN.warn("[OP0001] Invalid OP / AS issuer: {}", issuer);
		}

		ProviderLoggers.MAIN.info("[OP0009] Issuer alias mode: {}", issuerAliasMode);

		ProviderLoggers.MAIN.info("[OP0002] Policy URI: {}", policy != null ? policy : "none");

		ProviderLoggers.MAIN.info("[OP0003] Terms of service URI: {}", tos != null ? tos : "none");

		ProviderLoggers.MAIN.info("[OP0004] Service documentation URI: {}", serviceDocs != null ? serviceDocs : "none");

		ProviderLoggers.MAIN.info("[OP0007] Splash page: {}", splashPage.getURI());

		ProviderLoggers.MAIN.info("[OP0005] Custom OP / AS metadata: {}", customMetadata != null ? customMetadata.keySet() : "none");

		ProviderLoggers.MAIN.info("[OP0008] Published OP / AS metadata overlay: {}",metadataOverlay != null ? metadataOverlay.toJSONString() : "none");

		reg.log();
		sso.log();
		pairwiseSubjects.log();
		idToken.log();
		rar.log();
		par.log();
		authz.log();
		token.log();
		userinfo.log();
		logout.log();
		backChannelLogout.log();
		checkSession.log();
		webSessionBootstrap.log();
		ciba.log();
		federation.log();
		assurance.log();
		sts.log();
		dpop.log();
		tls.log();
	}


	/**
	 * Caches this configuration instance into the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {

		// The class name is the attribute key, so one configuration is cached per tenant, and a
		// later call replaces it.
		tenantCtx.setAttribute(Configuration.class.getName(), this);
	}


	/**
	 * Returns the OP configuration stored in the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration, {@code null} if it wasn't cached into
	 *         the specified tenant context.
	 */
	public static @Nullable Configuration getCachedFrom(final TenantContext tenantCtx) {

		return tenantCtx.getAttribute(Configuration.class.getName(), Configuration.class);
	}


	/**
	 * Returns the configuration cached in the specified tenant context,
	 * or parses the config properties and creates a new one if needed.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The existing or new configuration.
	 */
	public static Configuration from(final TenantContext tenantCtx) {

		// The check and the insert are not atomic. Concurrent first calls may each parse a
		// configuration, and the last one cached wins.
		Configuration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}

		// A ConfigurationException from parsing propagates to the caller, and nothing is cached in
		// that case.
		config = new Configuration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
