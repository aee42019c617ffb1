package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.common.log.LogSanitizer;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.TokenEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.grants.GrantHandler;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartyAssertionAuthorization;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base class for delegating assertion grant handlers.
 */
public abstract class DelegatingAssertionGrantHandler<T extends AuthorizationGrant>
	extends DelegatingGrantHandler<T> {
	
	
	/**
	 * The token endpoint resolver.
	 */
	private final TokenEndpointResolver tokenEndpointResolver;
	
	
	/**
	 * The client registry.
	 */
	private final ReadOnlyClientRegistry clientReg;
	
	
	/**
	 * Creates a new delegating assertion grant handler.
	 *
	 * @param tokenEndpointResolver The token endpoint resolver. Must not
	 *                              be {@code null}.
	 * @param clientReg             The client registry. Must not be
	 *                              {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 * @param idTokenFactory        The ID Token factory. Must not be
	 *                              {@code null}.
	 * @param grantHandlerSPI       The OAuth 2.0 grant handler SPIs.
	 */
	DelegatingAssertionGrantHandler(final TokenEndpointResolver tokenEndpointResolver,
					final ReadOnlyClientRegistry clientReg,
					final AuthorizationStore authzStore,
					final IDTokenFactory idTokenFactory,
					final @Nullable GrantHandler... grantHandlerSPI) {
		super(authzStore, idTokenFactory, grantHandlerSPI);
		this.tokenEndpointResolver = Objects.requireNonNull(tokenEndpointResolver);
		this.clientReg = Objects.requireNonNull(clientReg);
	}
	
	
	/**
	 * Returns the token endpoint resolver.
	 *
	 * @return The token endpoint resolver.
	 */
	TokenEndpointResolver getTokenEndpointResolver() {
		return tokenEndpointResolver;
	}
	
	
	/**
	 * Returns the client registry.
	 *
	 * @return The client registry.
	 */
	public ReadOnlyClientRegistry getClientRegistry() {
		return clientReg;
	}
	
	
	/**
	 * Processes a response from an external OAuth 2.0 grant
	 * processing SPI. Issues access and refresh tokens.
	 *
	 * @param authzResponse The authorisation response with the
	 *                     external SPI parameters. Not {@code null}.
	 * @param requestCtx   The HTTP request and response context. Not
	 *                     {@code null}.
	 *
	 * @return The access token response, with ID Token if one was
	 *         created, or error response.
	 */
	TokenResponse processSPIResponse(final ThirdPartyAssertionAuthorization authzResponse,
					 final RequestContext requestCtx) {
		
		ReadOnlyClientRegistry clientRegistry = getClientRegistry();
		
		// The client ID comes from the SPI's answer, not from the requester, so it must be checked
		// against the registry.
		OIDCClientInformation clientInfo = clientRegistry.getClient(authzResponse.getClientID(), requestCtx);
		
		// An unknown client is an SPI fault, not a client error, so it is logged as an error and
		// answered with server_error.
		if (clientInfo == null) {
			
			// The ID is sanitised before logging because the SPI may return any text.
			ProviderLoggers.TOKEN.error("[OP6016]{} Third-party assertion grant handler returned invalid client_id: {}", LogUtils.log(requestCtx), LogSanitizer.sanitize(authzResponse.getClientID()));
			
			return new TokenErrorResponse(OAuth2Error.SERVER_ERROR);
		}
		
		return processSPIResponse(clientInfo, authzResponse, requestCtx);
	}

}
