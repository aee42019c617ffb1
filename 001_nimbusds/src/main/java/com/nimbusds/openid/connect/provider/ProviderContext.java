package com.nimbusds.openid.connect.provider;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.keystore.ReadOnlyKeyStore;
import com.nimbusds.keystore.rest.KeyStoreLauncher;
import com.nimbusds.oauth2.sdk.dpop.verifiers.DPoPProofUse;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.provider.authz.AuthorizationSessionHandler;
import com.nimbusds.openid.connect.provider.authz.DirectAuthorizationHandler;
import com.nimbusds.openid.connect.provider.ciba.endpoint.InitialCIBARequestProcessor;
import com.nimbusds.openid.connect.provider.ciba.queue.CIBARequestQueue;
import com.nimbusds.openid.connect.provider.events.EventDispatcher;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientIndex;
import com.nimbusds.openid.connect.provider.federation.reg.store.FederationClientReaper;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.logout.channel.back.LogoutTokenDispatcher;
import com.nimbusds.openid.connect.provider.logout.endpoint.LogoutSessionHandler;
import com.nimbusds.openid.connect.provider.par.PARHandler;
import com.nimbusds.openid.connect.provider.reg.ClientRegistry;
import com.nimbusds.openid.connect.provider.spi.SPIInitContext;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.sts.ciba.LoginHintTokenStore;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.openid.connect.provider.token.TokenRequestHandler;
import com.nimbusds.openid.connect.provider.token.TokenRevocationHandler;
import com.nimbusds.openid.connect.provider.token.introspection.TokenIntrospectionHandler;
import com.nimbusds.openid.connect.provider.userinfo.UserInfoRequestHandler;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.rest.SessionStoreLauncher;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.nimbusds.tenants.manager.spi.events.TenantEventListenerRegistry;

import jakarta.servlet.ServletContext;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Servlet context attributes.
 */
public class ProviderContext {


	/**
	 * The servlet context.
	 */
	private final ServletContext ctx;


	/**
	 * Creates a new API context.
	 *
	 * @param ctx The ServletContext. Not {@code null}.
	 */
	private ProviderContext(final ServletContext ctx) {

		// Fails fast at construction, so a null context surfaces here and not later as a null
		// dereference inside one of the attribute getters.
		if (ctx == null)
			throw new NullPointerException();

		this.ctx = ctx;
	}


	/**
	 * Returns a new wrapper around the specified API servlet context.
	 * 
	 * @param ctx The ServletContext. Not {@code null}.
	 * 
	 * @return API context. 
	 */
	public static ProviderContext from(final ServletContext ctx) {

		// Each call makes a fresh wrapper. The wrapper holds no state of its own, so two wrappers
		// over the same servlet context see and change the same attributes.
		return new ProviderContext(ctx);
	}


	/**
	 * Creates a base provider exception following an attempt to access
	 * an unavailable servlet context attribute.
	 *
	 * @param ctxAttributeName The name of the servlet context attribute.
	 * 
	 * @return The provider exception with suitable descriptive error 
	 *         message.
	 */
	private static ProviderException createProviderExceptionOnMissingCtxAttribute(final String ctxAttributeName)
		throws ProviderException {

		// The message names the attribute key only. A key that is present but holds an object of
		// the wrong type produces the same message as a key that is absent.
		final String msg = "Couldn't get the " + ctxAttributeName + " attribute from the servlet context";
		
		// Logged as fatal before returning. Callers therefore need not log again, and each failed
		// lookup yields one log entry.
		ProviderLoggers.MAIN.fatal("[OP0200] {}", msg);

		// Returned, not thrown, so callers write "throw create...(name)" and the compiler sees the
		// getter's else-branch as ending the method.
		return new ProviderException(msg);
	}


	/**
	 * Returns the wrapped servlet context.
	 *
	 * @return The servlet context.
	 */
	public ServletContext getServletContext() {

		return ctx;
	}


	/**
	 * Gets the provider initialisation context.
	 *
	 * @return The provider initialisation context.
	 */
	public SPIInitContext getSPIInitContext() {

		// The key is the canonical class name, so the getter and setter must keep using the same
		// form of the name. Mixing getName and getCanonicalName would break the lookup for nested
		// classes.
		Object ctxObject = ctx.getAttribute(SPIInitContext.class.getCanonicalName());
		// The instanceof test also rejects null, so an unset attribute or one set to null ends in
		// a ProviderException, never in a null return.
		if (ctxObject instanceof SPIInitContext)
			return (SPIInitContext)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(SPIInitContext.class.getCanonicalName());
	}


	/**
	 * Sets the provider initialisation context.
	 *
	 * @param spiInitContext The provider initialisation context.
	 */
	public void setSPIInitContext(final SPIInitContext spiInitContext) {

		ctx.setAttribute(SPIInitContext.class.getCanonicalName(), spiInitContext);
	}


	/**
	 * Gets the TLS configuration.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {

		Object ctxObject = ctx.getAttribute(TLSConfiguration.class.getCanonicalName());
		if (ctxObject instanceof TLSConfiguration)
			return (TLSConfiguration)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(TLSConfiguration.class.getCanonicalName());
	}


	/**
	 * Sets the TLS configuration.
	 *
	 * @param tlsConfig The TLS configuration.
	 */
	public void setTLSConfiguration(TLSConfiguration tlsConfig) {

		ctx.setAttribute(TLSConfiguration.class.getCanonicalName(), tlsConfig);
	}


	/**
	 * Gets the key store.
	 *
	 * @return The key store.
	 */
	public ReadOnlyKeyStore getKeyStore() {

		// This key comes from the launcher's constant and not from a class name. The attribute has
		// no setter here, so it must be placed in the context by that launcher before this getter
		// is called.
		Object ctxObject = ctx.getAttribute(KeyStoreLauncher.KEY_STORE_CTX_ATTRIBUTE_NAME);
		if (ctxObject instanceof ReadOnlyKeyStore)
			return (ReadOnlyKeyStore)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(KeyStoreLauncher.KEY_STORE_CTX_ATTRIBUTE_NAME);
	}


	/**
	 * Gets the tenant resolver.
	 *
	 * @return The tenant resolver.
	 */
	public TenantResolver getTenantResolver() {

		// Like the key store, the resolver is published under the launcher's constant and has no
		// setter in this class.
		Object ctxObject = ctx.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		if (ctxObject instanceof TenantResolver)
			return (TenantResolver)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
	}


	/**
	 * Gets the tenant event listener registry.
	 *
	 * @return The tenant event listener registry.
	 */
	public TenantEventListenerRegistry getTenantEventListenerRegistry() {

		// Relies on the registered tenant resolver also implementing TenantEventListenerRegistry.
		// If it does not, this cast throws ClassCastException and not ProviderException, because
		// it skips the instanceof check the other getters use.
		return (TenantEventListenerRegistry) getTenantResolver();
	}


	/**
	 * Sets the provider metadata factory.
	 *
	 * @param factory The provider metadata factory.
	 */
	public void setProviderMetadataFactory(ProviderMetadataFactory factory) {

		ctx.setAttribute(ProviderMetadataFactory.class.getCanonicalName(), factory);
	}


	/**
	 * Gets the provider metadata factory.
	 *
	 * @return The provider metadata factory.
	 */
	public ProviderMetadataFactory getProviderMetadataFactory() {

		Object ctxObject = ctx.getAttribute(ProviderMetadataFactory.class.getCanonicalName());
		if (ctxObject instanceof ProviderMetadataFactory)
			return (ProviderMetadataFactory)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(ProviderMetadataFactory.class.getCanonicalName());
	}


	/**
	 * Gets the subject session store.
	 *
	 * @return The subject session store.
	 */
	public SubjectSessionStore getSubjectSessionStore() {

		Object ctxObject = ctx.getAttribute(SessionStoreLauncher.STORE_CTX_ATTRIBUTE_NAME);
		if (ctxObject instanceof SubjectSessionStore)
			return (SubjectSessionStore)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(SessionStoreLauncher.STORE_CTX_ATTRIBUTE_NAME);
	}


	/**
	 * Gets the authorisation store.
	 *
	 * @return The authorisation store.
	 */
	public InspectableAuthorizationStore getAuthorizationStore() {

		// Uses getName, not getCanonicalName, so whatever registers the store must use the binary
		// name of InspectableAuthorizationStore.
		Object ctxObject = ctx.getAttribute(InspectableAuthorizationStore.class.getName());
		// The check is against AuthorizationStore but the cast is to
		// InspectableAuthorizationStore. A plain AuthorizationStore passes the check and then
		// fails the cast with ClassCastException.
		if (ctxObject instanceof AuthorizationStore)
			return (InspectableAuthorizationStore)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(InspectableAuthorizationStore.class.getName());
	}


	/**
	 * Gets the client registry.
	 *
	 * @return The client registry.
	 */
	public ClientRegistry getClientRegistry() {

		Object ctxObject = ctx.getAttribute(ClientRegistry.class.getCanonicalName());
		if (ctxObject instanceof ClientRegistry)
			return (ClientRegistry)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(ClientRegistry.class.getCanonicalName());
	}


	/**
	 * Sets the client registry.
	 *
	 * @param clientReg The client registry.
	 */
	public void setClientRegistry(ClientRegistry clientReg) {

		ctx.setAttribute(ClientRegistry.class.getCanonicalName(), clientReg);
	}


	/**
	 * Gets the ID token factory.
	 *
	 * @return The ID token factory.
	 */
	public IDTokenFactory getIDTokenFactory() {

		Object ctxObject = ctx.getAttribute(IDTokenFactory.class.getCanonicalName());
		if (ctxObject instanceof IDTokenFactory)
			return (IDTokenFactory)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(IDTokenFactory.class.getCanonicalName());
	}


	/**
	 * Sets the ID token factory.
	 *
	 * @param idTokenFactory The ID token factory.
	 */
	public void setIDTokenFactory(IDTokenFactory idTokenFactory) {

		ctx.setAttribute(IDTokenFactory.class.getCanonicalName(), idTokenFactory);
	}


	/**
	 * Gets the federation client index.
	 *
	 * @return The federation client index.
	 */
	public FederationClientIndex getFederationClientIndex() {

		Object ctxObject = ctx.getAttribute(FederationClientIndex.class.getCanonicalName());
		if (ctxObject instanceof FederationClientIndex)
			return (FederationClientIndex)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(FederationClientIndex.class.getCanonicalName());
	}


	/**
	 * Sets the federation client index.
	 *
	 * @param fedClientIndex The index.
	 */
	public void setFederationClientIndex(final FederationClientIndex fedClientIndex) {

		ctx.setAttribute(FederationClientIndex.class.getCanonicalName(), fedClientIndex);
	}


	/**
	 * Gets the federation client reaper.
	 *
	 * @return The federation client reaper.
	 */
	public FederationClientReaper getFederationClientReaper() {

		Object ctxObject = ctx.getAttribute(FederationClientReaper.class.getCanonicalName());
		if (ctxObject instanceof FederationClientReaper)
			return (FederationClientReaper)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(FederationClientReaper.class.getCanonicalName());
	}


	/**
	 * Sets the federation client reaper.
	 *
	 * @param fedClientReaper The reaper.
	 */
	public void setFederationClientReaper(final FederationClientReaper fedClientReaper) {

		ctx.setAttribute(FederationClientReaper.class.getCanonicalName(), fedClientReaper);
	}


	/**
	 * Gets the PAR handler.
	 *
	 * @return The PAR handler.
	 */
	public PARHandler getPARHandler() {

		Object ctxObject = ctx.getAttribute(PARHandler.class.getCanonicalName());
		if (ctxObject instanceof PARHandler)
			return (PARHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(PARHandler.class.getCanonicalName());
	}


	/**
	 * Sets the PAR handler.
	 *
	 * @param parHandler The PAR handler.
	 */
	public void setPARHandler(final PARHandler parHandler) {

		ctx.setAttribute(PARHandler.class.getCanonicalName(), parHandler);
	}


	/**
	 * Gets the CIBA request processor.
	 *
	 * @return The CIBA request handler.
	 */
	public InitialCIBARequestProcessor getInitialCIBARequestProcessor() {

		Object ctxObject = ctx.getAttribute(InitialCIBARequestProcessor.class.getCanonicalName());
		if (ctxObject instanceof InitialCIBARequestProcessor)
			return (InitialCIBARequestProcessor)ctxObject;

		else
			throw createProviderExceptionOnMissingCtxAttribute(InitialCIBARequestProcessor.class.getCanonicalName());
	}


	/**
	 * Sets the initial CIBA request processor.
	 *
	 * @param cibaRequestHandler The request handler.
	 */
	public void setInitialCIBARequestProcessor(final InitialCIBARequestProcessor cibaRequestHandler) {

		ctx.setAttribute(InitialCIBARequestProcessor.class.getCanonicalName(), cibaRequestHandler);
	}


	/**
	 * Gets the CIBA request queue.
	 *
	 * @return The request queue, {@code null} if no CIBA is configured.
	 */
	public @Nullable CIBARequestQueue getCIBARequestQueue() {

		// This is the only optional attribute. If it is absent or set to null, the method returns
		// null, which callers read as CIBA not being configured. It throws only when the key holds
		// some other type.
		Object ctxObject = ctx.getAttribute(CIBARequestQueue.class.getCanonicalName());
		if (ctxObject == null)
			return null;

		else if (ctxObject instanceof CIBARequestQueue)
			return (CIBARequestQueue)ctxObject;

		else
			throw createProviderExceptionOnMissingCtxAttribute(CIBARequestQueue.class.getCanonicalName());
	}


	/**
	 * Sets the CIBA request queue.
	 *
	 * @param cibaRequestQueue The request queue, {@code null} if no CIBA is
	 *                         configured.
	 */
	public void setCIBARequestQueue(final @Nullable CIBARequestQueue cibaRequestQueue) {

		// Passing null to setAttribute removes the attribute under the servlet API. A later get
		// then returns null, matching the "not configured" contract.
		ctx.setAttribute(CIBARequestQueue.class.getCanonicalName(), cibaRequestQueue);
	}


	/**
	 * Gets the authorisation session handler.
	 *
	 * @return The authorisation session handler.
	 */
	public AuthorizationSessionHandler getAuthorizationSessionHandler() {

		Object ctxObject = ctx.getAttribute(AuthorizationSessionHandler.class.getCanonicalName());
		if (ctxObject instanceof AuthorizationSessionHandler)
			return (AuthorizationSessionHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(AuthorizationSessionHandler.class.getCanonicalName());
	}


	/**
	 * Sets the authorisation session handler.
	 *
	 * @param handler The handler.
	 */
	public void setAuthorizationSessionHandler(final AuthorizationSessionHandler handler) {

		ctx.setAttribute(AuthorizationSessionHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the direct authorisation handler.
	 *
	 * @return The handler.
	 */
	public DirectAuthorizationHandler getDirectAuthorizationHandler() {

		Object ctxObject = ctx.getAttribute(DirectAuthorizationHandler.class.getCanonicalName());
		if (ctxObject instanceof DirectAuthorizationHandler)
			return (DirectAuthorizationHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(DirectAuthorizationHandler.class.getCanonicalName());
	}


	/**
	 * Sets the direct authorisation handler.
	 *
	 * @param handler The handler.
	 */
	public void setDirectAuthorizationHandler(final DirectAuthorizationHandler handler) {

		ctx.setAttribute(DirectAuthorizationHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the logout session handler.
	 *
	 * @return The logout session handler.
	 */
	public LogoutSessionHandler getLogoutSessionHandler() {

		Object ctxObject = ctx.getAttribute(LogoutSessionHandler.class.getCanonicalName());
		if (ctxObject instanceof LogoutSessionHandler)
			return (LogoutSessionHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(LogoutSessionHandler.class.getCanonicalName());
	}


	/**
	 * Sets the logout session handler.
	 *
	 * @param handler The handler.
	 */
	public void setLogoutSessionHandler(final LogoutSessionHandler handler) {

		ctx.setAttribute(LogoutSessionHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the token request handler.
	 *
	 * @return The token request handler.
	 */
	public TokenRequestHandler getTokenRequestHandler() {

		Object ctxObject = ctx.getAttribute(TokenRequestHandler.class.getCanonicalName());
		if (ctxObject instanceof TokenRequestHandler)
			return (TokenRequestHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(TokenRequestHandler.class.getCanonicalName());
	}


	/**
	 * Sets the token request handler.
	 *
	 * @param handler The handler.
	 */
	public void setTokenRequestHandler(final TokenRequestHandler handler) {

		ctx.setAttribute(TokenRequestHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the token introspection handler.
	 *
	 * @return The handler.
	 */
	public TokenIntrospectionHandler getTokenIntrospectionHandler() {

		Object ctxObject = ctx.getAttribute(TokenIntrospectionHandler.class.getCanonicalName());
		if (ctxObject instanceof TokenIntrospectionHandler)
			return (TokenIntrospectionHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(TokenIntrospectionHandler.class.getCanonicalName());
	}


	/**
	 * Sets the token introspection handler.
	 *
	 * @param handler The handler.
	 */
	public void setTokenIntrospectionHandler(final TokenIntrospectionHandler handler) {

		ctx.setAttribute(TokenIntrospectionHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the token revocation handler.
	 *
	 * @return The handler.
	 */
	public TokenRevocationHandler getTokenRevocationHandler() {

		Object ctxObject = ctx.getAttribute(TokenRevocationHandler.class.getCanonicalName());
		if (ctxObject instanceof TokenRevocationHandler)
			return (TokenRevocationHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(TokenRevocationHandler.class.getCanonicalName());
	}


	/**
	 * Sets the token revocation handler.
	 *
	 * @param handler The handler.
	 */
	public void setTokenRevocationHandler(final TokenRevocationHandler handler) {

		ctx.setAttribute(TokenRevocationHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the advanced claims source.
	 *
	 * @return The claims source.
	 */
	public AdvancedClaimsSource getClaimsSource() {

		Object ctxObject = ctx.getAttribute(AdvancedClaimsSource.class.getCanonicalName());
		if (ctxObject instanceof AdvancedClaimsSource)
			return (AdvancedClaimsSource)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(AdvancedClaimsSource.class.getCanonicalName());
	}


	/**
	 * Sets the  advanced claims source.
	 *
	 * @param claimsSource The claims source.
	 */
	public void setClaimsSource(final AdvancedClaimsSource claimsSource) {

		ctx.setAttribute(AdvancedClaimsSource.class.getCanonicalName(), claimsSource);
	}


	/**
	 * Gets the UserInfo request handler.
	 *
	 * @return The handler.
	 */
	public UserInfoRequestHandler getUserInfoRequestHandler() {

		Object ctxObject = ctx.getAttribute(UserInfoRequestHandler.class.getCanonicalName());
		if (ctxObject instanceof UserInfoRequestHandler)
			return (UserInfoRequestHandler)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(UserInfoRequestHandler.class.getCanonicalName());
	}


	/**
	 * Sets the UserInfo request handler.
	 *
	 * @param handler The handler.
	 */
	public void setUserInfoRequestHandler(final UserInfoRequestHandler handler) {

		ctx.setAttribute(UserInfoRequestHandler.class.getCanonicalName(), handler);
	}


	/**
	 * Gets the event dispatcher.
	 *
	 * @return The event dispatcher.
	 */
	public EventDispatcher getEventDispatcher() {

		Object ctxObject = ctx.getAttribute(EventDispatcher.class.getCanonicalName());
		if (ctxObject instanceof EventDispatcher)
			return (EventDispatcher)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(EventDispatcher.class.getCanonicalName());
	}


	/**
	 * Sets the event dispatcher.
	 *
	 * @param eventDispatcher The event dispatcher.
	 */
	public void setEventDispatcher(final EventDispatcher eventDispatcher) {

		ctx.setAttribute(EventDispatcher.class.getCanonicalName(), eventDispatcher);
	}


	/**
	 * Gets the logout token dispatcher.
	 *
	 * @return The logout token dispatcher.
	 */
	public LogoutTokenDispatcher getLogoutTokenDispatcher() {

		Object ctxObject = ctx.getAttribute(LogoutTokenDispatcher.class.getCanonicalName());
		if (ctxObject instanceof LogoutTokenDispatcher)
			return (LogoutTokenDispatcher)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(LogoutTokenDispatcher.class.getCanonicalName());
	}


	/**
	 * Sets the logout token dispatcher.
	 *
	 * @param logoutTokenDispatcher The logout token dispatcher.
	 */
	public void setLogoutTokenDispatcher(final LogoutTokenDispatcher logoutTokenDispatcher) {

		ctx.setAttribute(LogoutTokenDispatcher.class.getCanonicalName(), logoutTokenDispatcher);
	}


	/**
	 * Gets the login hint token store.
	 *
	 * @return The login hint token store.
	 */
	public LoginHintTokenStore getLoginHintTokenStore() {

		Object ctxObject = ctx.getAttribute(LoginHintTokenStore.class.getCanonicalName());
		if (ctxObject instanceof LoginHintTokenStore)
			return (LoginHintTokenStore)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(LoginHintTokenStore.class.getCanonicalName());
	}


	/**
	 * Sets the login hint token store.
	 *
	 * @param loginHintTokenStore The login hint token store.
	 */
	public void setLoginHintTokenStore(final LoginHintTokenStore loginHintTokenStore) {

		ctx.setAttribute(LoginHintTokenStore.class.getCanonicalName(), loginHintTokenStore);
	}


	/**
	 * Gets the DPoP single use checker.
	 *
	 * @return DPoP single use checker.
	 */
	public SingleUseChecker<DPoPProofUse> getDPoPSingleUserChecker() {

		// The key is the raw SingleUseChecker name, so only one checker can live under it
		// regardless of type argument. The cast to DPoPProofUse is unchecked and is not verified
		// at runtime; a checker of another element type would fail only when used.
		Object ctxObject = ctx.getAttribute(SingleUseChecker.class.getCanonicalName());
		if (ctxObject instanceof SingleUseChecker)
			return (SingleUseChecker<DPoPProofUse>)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(SingleUseChecker.class.getCanonicalName());
	}


	/**
	 * Sets the DPoP single use checker.
	 *
	 * @param dpopSingleUseChecker The DPoP single use checker.
	 */
	public void setDPoPSingleUserChecker(final SingleUseChecker<DPoPProofUse> dpopSingleUseChecker) {

		// Setting this replaces any other SingleUseChecker stored under the same key.
		ctx.setAttribute(SingleUseChecker.class.getCanonicalName(), dpopSingleUseChecker);
	}
	
	
	/**
	 * Gets the Infinispan cache manager.
	 *
	 * @return The cache manager.
	 */
	public EmbeddedCacheManager getCacheManager() {

		// Uses getName. The cache manager has no setter here, so something outside this class must
		// publish it under exactly this key.
		Object ctxObject = ctx.getAttribute(EmbeddedCacheManager.class.getName());
		if (ctxObject instanceof EmbeddedCacheManager)
			return (EmbeddedCacheManager)ctxObject;
		else
			throw createProviderExceptionOnMissingCtxAttribute(EmbeddedCacheManager.class.getName());
	}
}
