package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.provider.clientauth.ClientAuthenticator;
import com.nimbusds.openid.connect.provider.clientauth.ClientResolver;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContextResolver;
import com.nimbusds.openid.connect.provider.reg.ExtendedReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.claims.AdvancedClaimsSource;
import com.nimbusds.openid.connect.provider.tls.TLSConfiguration;
import com.nimbusds.tenants.manager.TenantResolver;

import net.jcip.annotations.ThreadSafe;

/**
 * Abstract token endpoint request handler.
 */
@ThreadSafe
public abstract class AbstractTokenHandler {
	
	
	/**
	 * The request context resolver.
	 */
	private final RequestContextResolver requestContextResolver;
	
	
	/**
	 * The client resolver.
	 */
	private final ClientResolver clientResolver;
	
	
	/**
	 * The TLS configuration.
	 */
	private final TLSConfiguration tlsConfig;
	
	
	/**
	 * The client provisioning store.
	 */
	private final ExtendedReadOnlyClientRegistry clientReg;
	
	
	/**
	 * The custom claims source.
	 */
	private final AdvancedClaimsSource claimsSource;
	
	
	/**
	 * The authorisation store.
	 */
	private final AuthorizationStore authzStore;
	
	
	/**
	 * Creates a new abstract token endpoint request handler.
	 *
	 * @param tenantResolver       The tenant resolver.
	 * @param clientAuthenticator  The client authenticator. Must not be
	 *                             {@code null}.
	 * @param allowPublicClients   If {@code true} public clients (or clients
	 *                             not using client authentication) are
	 *                             allowed to request tokens.
	 * @param allowUnidentifiedClients If {@code true} unidentified (or
	 *                             clients with an unregistered client_id)
	 *                             are allowed to request tokens.
	 * @param tlsConfig            The TLS configuration. Must not be
	 *                             {@code null}.
	 * @param clientReg            The client provisioning store. Must not
	 *                             be {@code null}.
	 * @param claimsSource         The custom claims source. Must not be
	 *                             {@code null}.
	 * @param authzStore           The authorisation store. Must not be
	 *                             {@code null}.
	 */
	public AbstractTokenHandler(final TenantResolver tenantResolver,
				    final ClientAuthenticator clientAuthenticator,
				    final boolean allowPublicClients,
				    final boolean allowUnidentifiedClients,
				    final TLSConfiguration tlsConfig,
				    final ExtendedReadOnlyClientRegistry clientReg,
				    final AdvancedClaimsSource claimsSource,
				    final AuthorizationStore authzStore) {
		// The resolvers are built here from the given collaborators. The tenant resolver, the
		// client authenticator and the two allow flags are not checked for null and are not kept
		// as fields.
		this.requestContextResolver = new RequestContextResolver(tenantResolver);
		// The client resolver receives the client registry together with a null second argument,
		// and the public and unidentified client flags are passed through unchanged.
		this.clientResolver = new ClientResolver(clientReg, null, clientAuthenticator, allowPublicClients, allowUnidentifiedClients);
		// These null checks run only when assertions are enabled. Without assertions, a null value
		// is stored silently and fails later, at the point of use.
		assert tlsConfig != null;
		this.tlsConfig = tlsConfig;
		assert clientReg != null;
		this.clientReg = clientReg;
		assert claimsSource != null;
		this.claimsSource = claimsSource;
		assert authzStore != null;
		this.authzStore = authzStore;
	}
	
	
	/**
	 * Returns the request context resolver.
	 *
	 * @return The request context resolver.
	 */
	public RequestContextResolver getRequestContextResolver() {
		return requestContextResolver;
	}
	
	
	/**
	 * Returns the client resolver.
	 *
	 * @return The client resolver.
	 */
	public ClientResolver getClientResolver() {
		return clientResolver;
	}
	
	
	/**
	 * Returns the TLS configuration.
	 *
	 * @return The TLS configuration.
	 */
	public TLSConfiguration getTLSConfiguration() {
		return tlsConfig;
	}
	
	
	/**
	 * Returns the client registry.
	 *
	 * @return The client registry.
	 */
	public ExtendedReadOnlyClientRegistry getClientRegistry() {
		return clientReg;
	}
	
	
	/**
	 * Returns the advanced claims source.
	 *
	 * @return The advanced claims source.
	 */
	public AdvancedClaimsSource getAdvancedClaimsSource() {
		return claimsSource;
	}
	
	
	/**
	 * Returns the authorisation store.
	 *
	 * @return The authorisation store.
	 */
	public AuthorizationStore getAuthorizationStore() {
		return authzStore;
	}
	
	
	/**
	 * Processes the token request.
	 *
	 * @param httpRequest The HTTP request. Must not be {@code null}.
	 *
	 * @return The token response.
	 */
	public abstract HTTPResponse process(final HTTPRequest httpRequest);
}
