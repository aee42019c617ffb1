package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.grants.ClientCredentialsGrantHandler;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating client credentials grant handler.
 */
@ThreadSafe
public class DelegatingClientCredentialsGrantHandler extends DelegatingGrantHandler<ClientCredentialsGrant> {
	
	
	/**
	 * The client credentials grant handler SPI, {@code null} if not
	 * available.
	 */
	private final @Nullable ClientCredentialsGrantHandler clientCredentialsGrantHandler;
	
	
	/**
	 * Creates a new delegating client credentials grant handler.
	 *
	 * @param authzStore                    The authorisation store. Must
	 *                                      not be {@code null}.
	 * @param idTokenFactory                The ID token factory. Must not
	 *                                      be {@code null}.
	 * @param clientCredentialsGrantHandler The client credentials grant
	 *                                      handler SPI, {@code null} if
	 *                                      not available.
	 */
	public DelegatingClientCredentialsGrantHandler(final AuthorizationStore authzStore,
						       final IDTokenFactory idTokenFactory,
						       final @Nullable ClientCredentialsGrantHandler clientCredentialsGrantHandler) {
		// The single SPI goes to the base class so that isAvailable() reports it. It is also kept
		// here under its own type, because the base class holds only GrantHandler references.
		super(authzStore, idTokenFactory, clientCredentialsGrantHandler);
		this.clientCredentialsGrantHandler = clientCredentialsGrantHandler;
	}
	
	
	@Override
	public TokenResponse process(final ClientCredentialsGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// Checked first, so a missing SPI gives unsupported_grant_type instead of a null
		// dereference further down.
		if (clientCredentialsGrantHandler == null) {
			return createTokenErrorResponseForUnavailable(GrantType.CLIENT_CREDENTIALS);
		}
		
		// The token endpoint policy accepts only confidential clients
		OIDCClientInformation clientInfo = clientDetails.getInfo();
		
		try {
			// The same clientInfo feeds the SPI's client arguments and the authorisation, so the
			// issued tokens record this client.
			return processSPIResponse(
				clientInfo,
				clientCredentialsGrantHandler.processGrant(
					tokenRequestParams,
					clientInfo.getID(),
					clientInfo.getOIDCMetadata(),
					new DefaultGrantHandlerContext(requestCtx)),
				requestCtx);
		} catch (GeneralException e) {
			// Only GeneralException is turned into a token error response. Other runtime
			// exceptions from the SPI or from token issuing propagate.
			return toTokenResponse(e);
		}
	}
}
