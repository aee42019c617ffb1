package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.SAML2BearerGrant;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.endpoints.TokenEndpointResolver;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.reg.ReadOnlyClientRegistry;
import com.nimbusds.openid.connect.provider.spi.grants.ThirdPartySAML2GrantHandler;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating SAML 2.0 bearer grant handler. The assertion is verified by the
 * grant handler SPI.
 */
@ThreadSafe
public class DelegatingSAML2GrantHandler extends DelegatingAssertionGrantHandler<SAML2BearerGrant> {
	
	
	/**
	 * The SAML 2.0 bearer grant handler SPI, {@code null} if not
	 * available.
	 */
	private final @Nullable ThirdPartySAML2GrantHandler samlGrantHandler;
	
	
	/**
	 * Creates a new delegating SAML 2.0 bearer grant handler.
	 *
	 * @param tokenEndpointResolver The token endpoint resolver. Must not
	 *                              be {@code null}.
	 * @param clientReg             The client registry. Must not be
	 *                              {@code null}.
	 * @param authzStore            The authorisation store. Must not be
	 *                              {@code null}.
	 * @param idTokenFactory        The ID token factory. Must not be
	 *                              {@code null}.
	 * @param samlGrantHandler      The SAML 2.0 bearer grant handler SPI,
	 *                              {@code null} if not available.
	 */
	public DelegatingSAML2GrantHandler(final TokenEndpointResolver tokenEndpointResolver,
					   final ReadOnlyClientRegistry clientReg,
					   final AuthorizationStore authzStore,
					   final IDTokenFactory idTokenFactory,
					   final @Nullable ThirdPartySAML2GrantHandler samlGrantHandler) {
		// The SPI is handed to the base class as well; this field keeps its concrete type so that
		// processThirdPartyGrant can be called on it.
		super(tokenEndpointResolver, clientReg, authzStore, idTokenFactory, samlGrantHandler);
		this.samlGrantHandler = samlGrantHandler;
	}
	
	
	@Override
	public TokenResponse process(final SAML2BearerGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// Without a configured SPI the grant is answered with an unavailable error.
		if (samlGrantHandler == null) {
			return createTokenErrorResponseForUnavailable(GrantType.SAML2_BEARER);
		}
		
		// Null for an unidentified client
		OIDCClientInformation clientInfo = clientDetails.getInfo();
		
		try {
			// Only the SAML assertion goes to the SPI, not the whole grant. Unlike the password
			// grant, an unidentified client is allowed: its ID and metadata are then passed as
			// null. The client is confidential only for ClientType.CONFIDENTIAL.
			return processSPIResponse(
				samlGrantHandler.processThirdPartyGrant(
					grant.getSAML2Assertion(),
					tokenRequestParams,
					clientInfo != null ? clientInfo.getID() : null,
					ClientType.CONFIDENTIAL.equals(clientDetails.getType()),
					clientInfo != null ? clientInfo.getOIDCMetadata() : null,
					new DefaultGrantHandlerContext(requestCtx)),
				requestCtx);
		} catch (GeneralException e) {
			// SPI failures are turned into a token error response.
			return toTokenResponse(e);
		}
	}
}
