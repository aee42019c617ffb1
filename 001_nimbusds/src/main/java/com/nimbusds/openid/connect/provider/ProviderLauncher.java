/*
 * Builds the provider's runtime objects when the servlet context starts, from the cache manager,
 * tenant resolver and subject session store already held in the ProviderContext, and publishes
 * them back into that context. Plug-ins are loaded through one shared SPIInitContext, and each
 * object gets references to objects built before it, so creation order follows dependencies:
 * metadata factory, then client registry, then JWT facility and ID token factory, then the
 * endpoint handlers. One factory function builds the per-endpoint client authenticators from
 * shared collaborators. Plug-ins are gathered in a list that contextDestroyed walks to shut them
 * down before stopping the handlers held in the context.
 */
package com.nimbusds.openid.connect.provider;

import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.impl.InfinispanAuthorizationStore;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.authz.AuthorizationSessionHandler;
import com.nimbusds.openid.connect.provider.authz.DirectAuthorizationHandler;
import com.nimbusds.openid.connect.provider.authz.session.InfinispanAuthorizationSessionStore;
import com.nimbusds.openid.connect.provider.ciba.endpoint.CIBARequestHandlerDispatcher;
import com.nimbusds.openid.connect.provider.ciba.endpoint.InitialCIBARequestProcessor;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueue;
import com.nimbusds.openid.connect.provider.claims.ClaimsCollector;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticationSPIUtils;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.GenericEndpointResolver;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.dpop.InfinispanDPoPSingleUserChecker;
import com.nimbusds.openid.connect.provider.endpoints.DefaultEndpointResolver;
import com.nimbusds.openid.connect.provider.events.EventDispatcher;
import com.nimbusds.openid.connect.provider.federation.reg.FederationAutomaticClientRegistry;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientReaper;
import com.nimbusds.openid.connect.provider.federation.reg.store.InfinispanFederationClientIndex;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.jwt.JWTFacility;
import com.nimbusds.openid.connect.provider.logout.channel.back.BackChannelLogoutConfiguration;
import com.nimbusds.openid.connect.provider.logout.channel.back.LogoutTokenDispatcher;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutSessionHandler;
import com.nimbusds.openid.connect.provider.par.PARHandler;
import com.nimbusds.openid.connect.provider.reg.ClientRegistry;
import com.nimbusds.openid.connect.provider.spi.ExtendedServiceLoaderUtility;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationInterceptor;
import com.nimbusds.openid.connect.provider.spi.clientauth.PrivateKeyJWTCertificateVerifier;
import com.nimbusds.openid.connect.provider.spi.grants.ClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.SelfIssuedJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyJWTGrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartySAML2GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.TokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.spi.nativesso.DeviceSSOHandler;
import com.nimbusds.openid.connect.provider.sso.NativeClientGroupSSOTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.sts.ciba.InfinispanLoginHintTokenStore;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.GrantHandlerLoader;
import com.nimbusds.openid.connect.provider.token.TokenRequestHandler;
import com.nimbusds.openid.connect.provider.token.TokenRevocationHandler;
import com.nimbusds.openid.connect.provider.token.grants.CIBAGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.CodeGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingJWTGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingPasswordGrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingSAML2GrantHandler;
import com.nimbusds.openid.connect.provider.token.grants.DelegatingTokenExchangeGrantHandler;
import com.nimbusds.openid.connect.provider.token.introspection.TokenIntrospectionHandler;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoRequestHandler;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.tenants.manager.TenantResolver;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Starts the OpenID Provider: creates its stores, registries and request
 * handlers, with the plug-ins found by the service loader, and puts them into
 * the {@link ProviderContext}. Runs after the cache manager, tenant manager,
 * key store and session store launchers. Shuts them down on stop.
 */
public class ProviderLauncher implements ServletContextListener {


	/**
	 * The plug-ins started here, to shut down on stop.
	 */
	private final List<Lifecycle> plugins = new LinkedList<>();


	/**
	 * Creates a client authentication endpoint resolver for the endpoint
	 * that the specified function resolves; JWT client assertions for the
	 * token endpoint are also accepted there.
	 *
	 * @param endpoint         Resolves the endpoint URI of an issuer.
	 * @param endpointResolver The endpoint resolver.
	 *
	 * @return The client authentication endpoint resolver.
	 */
	static GenericEndpointResolver forEndpoint(final Function<Issuer, URI> endpoint,
						   final DefaultEndpointResolver endpointResolver) {

		// Anonymous resolver; the endpoint function is held by the closure, not evaluated here, so
		// one resolver serves any issuer passed in later.
		return new GenericEndpointResolver() {

			@Override
			public URI resolveEndpointURI(final Issuer issuer) {
				// Evaluated on each call, e.g. the PAR resolver returns the PAR URI of whichever
				// issuer is passed, so differing issuers get differing URIs.
				return endpoint.apply(issuer);
			}


			@Override
			public Set<URI> resolveExtraAudienceURIsForJWTAuth(final Issuer issuer) {
				// A one-element immutable set; for a PAR authenticator a JWT assertion whose
				// audience is the token endpoint URI also matches, while for the token endpoint
				// authenticator this duplicates the endpoint URI itself.
				return Collections.singleton(endpointResolver.resolveTokenEndpointURI(issuer));
			}
		};
	}


	/**
	 * Runs once at start-up; any exception from a constructor or plug-in load propagates and
	 * leaves later objects unset in the context.
	 */
	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();
		// The cache manager, tenant resolver and session store read here are passed into most of
		// the objects built below.
		ProviderContext ctx = ProviderContext.from(servletContext);

		EmbeddedCacheManager cacheManager = ctx.getCacheManager();
		TenantResolver tenantResolver = ctx.getTenantResolver();
		SubjectSessionStore sessionStore = ctx.getSubjectSessionStore();

		// Created once and set into the context, so every plug-in loaded below and later readers
		// of the context see the same SPI init context.
		SPIInitContext spiCtx = new SPIInitContext(servletContext);
		ctx.setSPIInitContext(spiCtx);

		// Deployment-wide settings come from the system properties
		TLSConfiguration tlsConfig = new TLSConfiguration(System.getProperties());
		// Logs the TLS settings read from the system properties before the configuration is shared
		// with the PAR, CIBA, token, introspection, revocation and userinfo handlers.
		tlsConfig.log();
		ctx.setTLSConfiguration(tlsConfig);

		InfinispanAuthorizationStore authzStore = new InfinispanAuthorizationStore(cacheManager);
		// Also published as a servlet context attribute keyed by the InspectableAuthorizationStore
		// class name, so it can be looked up by that key apart from the ProviderContext.
		servletContext.setAttribute(InspectableAuthorizationStore.class.getName(), authzStore);

		// The grant handler plug-ins, their grant types advertised in the metadata
		PasswordGrantHandler passwordSPI = GrantHandlerLoader.load(spiCtx, PasswordGrantHandler.class);
		// Each grant plug-in variable may hold null when no handler is present; the delegating
		// grant handlers below receive them as loaded.
		ClientCredentialsGrantHandler clientCredentialsSPI = GrantHandlerLoader.load(spiCtx, ClientCredentialsGrantHandler.class);
		SelfIssuedJWTGrantHandler selfIssuedJWTSPI = GrantHandlerLoader.load(spiCtx, SelfIssuedJWTGrantHandler.class);
		ThirdPartyJWTGrantHandler thirdPartyJWTSPI = GrantHandlerLoader.load(spiCtx, ThirdPartyJWTGrantHandler.class);
		ThirdPartySAML2GrantHandler saml2SPI = GrantHandlerLoader.load(spiCtx, ThirdPartySAML2GrantHandler.class);
		// Unlike the other grant plug-ins, loaded through the single-enabled utility, with its own
		// log code.
		TokenExchangeGrantHandler tokenExchangeSPI = ExtendedServiceLoaderUtility.loadSingleEnabled(TokenExchangeGrantHandler.class, spiCtx, "OP0016");
		// Nulls are dropped before reading grant types and duplicates collapse in the set, e.g.
		// with only password and client credentials plug-ins present the set holds two grant
		// types.
		Set<GrantType> spiGrantTypes = Stream.of(passwordSPI, clientCredentialsSPI, selfIssuedJWTSPI, thirdPartyJWTSPI, saml2SPI, tokenExchangeSPI)
			.filter(Objects::nonNull)
			.map(GrantHandler::getGrantType)
			.collect(Collectors.toSet());

		DefaultEndpointResolver endpointResolver = new DefaultEndpointResolver();
		// This metadata factory is shared by the client registry, ID token factory and several
		// handlers below, so all of them see the same grant types.
		DefaultProviderMetadataFactory opMetadataFactory = new DefaultProviderMetadataFactory(endpointResolver, spiGrantTypes);
		ctx.setProviderMetadataFactory(opMetadataFactory);

		// An absent verifier becomes null; that null is passed to the registry and every
		// authenticator, and is skipped at shutdown.
		PrivateKeyJWTCertificateVerifier certVerifier = ClientAuthenticationSPIUtils.loadCertificateVerifier(spiCtx).orElse(null);
		Set<ClientAuthenticationInterceptor> interceptors = ClientAuthenticationSPIUtils.loadInterceptors(spiCtx);

		ClientRegistry clientReg = new ClientRegistry(endpointResolver, opMetadataFactory, authzStore, cacheManager, certVerifier);
		ctx.setClientRegistry(clientReg);

		ClaimsCollector claimsSource = new ClaimsCollector();
		// Initialised with the SPI context before being stored; it is later added to the plug-in
		// list so contextDestroyed shuts it down.
		claimsSource.init(spiCtx);
		ctx.setClaimsSource(claimsSource);

		// Needs the registry's remote client JWK set source, so the registry must be built first.
		JWTFacility jwtFacility = new JWTFacility(clientReg.getRemoteClientJWKSetSource());
		IDTokenFactory idTokenFactory = new IDTokenFactory(opMetadataFactory, clientReg, jwtFacility, claimsSource);
		ctx.setIDTokenFactory(idTokenFactory);

		EventDispatcher eventDispatcher = new EventDispatcher(spiCtx);
		ctx.setEventDispatcher(eventDispatcher);
		// The dispatcher is registered on both the ID token factory and the authorisation store,
		// so ID token and access token issue events go through the one dispatcher.
		idTokenFactory.setIDTokenIssueEventListener(eventDispatcher);
		authzStore.setAccessTokenIssueEventListener(eventDispatcher);

		// One single-use DPoP proof checker is shared by the PAR, token and userinfo handlers.
		SingleUseChecker<DPoPProofUse> dPoPChecker = new InfinispanDPoPSingleUserChecker(cacheManager);
		ctx.setDPoPSingleUserChecker(dPoPChecker);

		InfinispanLoginHintTokenStore loginHintTokenStore = new InfinispanLoginHintTokenStore(cacheManager);
		ctx.setLoginHintTokenStore(loginHintTokenStore);

		InfinispanFederationClientIndex fedClientIndex = new InfinispanFederationClientIndex(cacheManager);
		ctx.setFederationClientIndex(fedClientIndex);
		// The reaper is built from the federation client index, the client registry and the tenant
		// resolver, and is shut down in contextDestroyed.
		ctx.setFederationClientReaper(new FederationClientReaper(fedClientIndex, clientReg, tenantResolver));

		// Each call of this function builds a new ClientAuthenticator for one endpoint, all
		// sharing the same JWK set source, certificate verifier, expended token registry and
		// interceptors.
		Function<Function<Issuer, URI>, ClientAuthenticator> authenticator = endpoint -> new ClientAuthenticator(
			forEndpoint(endpoint, endpointResolver),
			clientReg.getRemoteClientJWKSetSource(),
			certVerifier,
			authzStore.getExpendedTokenRegistry(),
			interceptors);

		// Built once and passed to the token request handler; the other endpoints call the
		// function inline.
		ClientAuthenticator tokenAuthenticator = authenticator.apply(endpointResolver::resolveTokenEndpointURI);

		// Shared by the authorisation session handler and the PAR handler.
		FederationAutomaticClientRegistry fedAutoClientReg = new FederationAutomaticClientRegistry(clientReg, fedClientIndex);

		InfinispanAuthorizationSessionStore authzSessionStore = new InfinispanAuthorizationSessionStore(cacheManager);
		// Initialised before being handed to the authorisation session handler.
		authzSessionStore.init();

		ctx.setAuthorizationSessionHandler(new AuthorizationSessionHandler(
			opMetadataFactory,
			clientReg,
			fedAutoClientReg,
			authzSessionStore,
			sessionStore,
			authzStore,
			idTokenFactory,
			spiCtx));

		ctx.setDirectAuthorizationHandler(new DirectAuthorizationHandler(clientReg, sessionStore, authzStore, idTokenFactory));

		ctx.setLogoutSessionHandler(new LogoutSessionHandler(cacheManager, sessionStore, clientReg, idTokenFactory));

		ctx.setPARHandler(new PARHandler(
			tenantResolver,
			opMetadataFactory,
			authenticator.apply(endpointResolver::resolvePAREndpointURI),
			tlsConfig,
			clientReg,
			fedAutoClientReg,
			dPoPChecker,
			spiCtx));

		CIBARequestHandlerDispatcher cibaDispatcher = new CIBARequestHandlerDispatcher(spiCtx, sessionStore);
		// The queue is stored only when the dispatcher's handler is a CIBARequestQueue; any other
		// handler leaves null in the context.
		ctx.setCIBARequestQueue(cibaDispatcher.getHandler() instanceof CIBARequestQueue ? (CIBARequestQueue) cibaDispatcher.getHandler() : null);

		ctx.setInitialCIBARequestProcessor(new InitialCIBARequestProcessor(
			new RequestContextResolver(tenantResolver),
			clientReg,
			authenticator.apply(endpointResolver::resolveCIBAEndpointURI),
			tlsConfig,
			loginHintTokenStore,
			idTokenFactory,
			spiCtx,
			cibaDispatcher,
			authzStore,
			sessionStore));

		// Passed to the native SSO token exchange grant handler and added to the plug-in list for
		// shutdown.
		DeviceSSOHandler deviceSSOSPI = ExtendedServiceLoaderUtility.loadSingleEnabled(DeviceSSOHandler.class, spiCtx, "OP0017");

		// Code and CIBA grants use built-in handlers; the other grant families go through
		// delegating handlers that receive the plug-ins loaded above.
		ctx.setTokenRequestHandler(new TokenRequestHandler(
			tenantResolver,
			tokenAuthenticator,
			tlsConfig,
			clientReg,
			claimsSource,
			authzStore,
			dPoPChecker,
			new CodeGrantHandler(authzStore, sessionStore, idTokenFactory, eventDispatcher),
			new CIBAGrantHandler(authzStore, sessionStore, idTokenFactory, eventDispatcher),
			new DelegatingTokenExchangeGrantHandler(
				authzStore,
				sessionStore,
				idTokenFactory,
				tokenExchangeSPI,
				new NativeClientGroupSSOTokenExchangeGrantHandler(deviceSSOSPI, sessionStore, idTokenFactory)),
			new DelegatingPasswordGrantHandler(authzStore, idTokenFactory, passwordSPI),
			new DelegatingClientCredentialsGrantHandler(authzStore, idTokenFactory, clientCredentialsSPI),
			new DelegatingJWTGrantHandler(endpointResolver, clientReg, authzStore, idTokenFactory, selfIssuedJWTSPI, thirdPartyJWTSPI),
			new DelegatingSAML2GrantHandler(endpointResolver, clientReg, authzStore, idTokenFactory, saml2SPI)));

		ctx.setTokenIntrospectionHandler(new TokenIntrospectionHandler(
			tenantResolver,
			authenticator.apply(endpointResolver::resolveIntrospectionEndpointURI),
			tlsConfig,
			clientReg,
			claimsSource,
			authzStore));

		// Built directly instead of through the authenticator function, with the endpoint resolver
		// that TokenRevocationHandler creates, so the extra audience rule from forEndpoint is not
		// used here.
		ctx.setTokenRevocationHandler(new TokenRevocationHandler(
			tenantResolver,
			new ClientAuthenticator(
				TokenRevocationHandler.createSpecificEndpointResolver(endpointResolver),
				clientReg.getRemoteClientJWKSetSource(),
				certVerifier,
				authzStore.getExpendedTokenRegistry(),
				interceptors),
			tlsConfig,
			clientReg,
			claimsSource,
			authzStore,
			sessionStore));

		ctx.setUserInfoRequestHandler(new UserInfoRequestHandler(
			tenantResolver,
			tlsConfig,
			opMetadataFactory,
			authzStore,
			clientReg,
			claimsSource,
			jwtFacility,
			dPoPChecker));

		LogoutTokenDispatcher logoutTokenDispatcher = new LogoutTokenDispatcher(
			new BackChannelLogoutConfiguration(System.getProperties()),
			tenantResolver,
			opMetadataFactory,
			clientReg,
			jwtFacility);
		// The dispatcher listens for both ended and expired sessions, so either kind of session
		// end reaches it.
		sessionStore.addSessionEndedEventListener(logoutTokenDispatcher);
		sessionStore.addSessionExpiredEventListener(logoutTokenDispatcher);
		ctx.setLogoutTokenDispatcher(logoutTokenDispatcher);

		// Interceptors go in first, so they are shut down before the other plug-ins.
		plugins.addAll(interceptors);
		// Arrays.asList keeps null entries, e.g. an absent certificate verifier or grant plug-in;
		// the shutdown loop skips them.
		plugins.addAll(Arrays.asList(claimsSource, cibaDispatcher.getHandler(), tokenExchangeSPI, deviceSSOSPI, certVerifier,
			passwordSPI, clientCredentialsSPI, selfIssuedJWTSPI, thirdPartyJWTSPI, saml2SPI));

		ProviderLoggers.MAIN.info("[OP0018] Started the OpenID Provider");
	}


	/**
	 * Plug-ins are shut down first, in the order they were added, then the components held in the
	 * provider context.
	 */
	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		for (Lifecycle plugin: plugins) {
			try {
				// Skips entries left null when a plug-in or verifier was not loaded.
				if (plugin != null) {
					plugin.shutdown();
				}
			} catch (Exception e) {
				// Catching per plug-in lets one failing shutdown be logged without stopping the
				// rest of the loop.
				ProviderLoggers.MAIN.info("[OP0019] Plug-in shutdown exception: ", e);
			}
		}

		// Reads the same context that contextInitialized filled, so each getter below returns the
		// object set there.
		ProviderContext ctx = ProviderContext.from(sce.getServletContext());
		// Shut down in this fixed sequence; an exception here is not caught and skips the
		// remaining shutdowns.
		ctx.getLogoutTokenDispatcher().shutdown();
		ctx.getFederationClientReaper().shutdown();
		ctx.getPARHandler().shutdown();
		ctx.getAuthorizationSessionHandler().shutdown();
		ctx.getEventDispatcher().shutdown();
		ctx.getClientRegistry().shutdown();
	}
}
