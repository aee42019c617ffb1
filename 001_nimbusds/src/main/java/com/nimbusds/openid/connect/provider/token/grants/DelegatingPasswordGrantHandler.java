package com.nimbusds.openid.connect.provider.token.grants;

import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.openid.connect.provider.clientauth.ClientDetails;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.provider.common.request.context.RequestContext;
import com.nimbusds.openid.connect.provider.idtoken.IDTokenFactory;
import com.nimbusds.openid.connect.provider.spi.grants.PasswordGrantHandler;
import com.nimbusds.openid.connect.provider.token.ExtractedTokenRequestParameters;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating resource owner password credentials grant handler.
 */
@ThreadSafe
public class DelegatingPasswordGrantHandler extends DelegatingGrantHandler<ResourceOwnerPasswordCredentialsGrant> {
	
	
	/**
	 * The password grant handler SPI, {@code null} if not available.
	 */
	private final @Nullable PasswordGrantHandler passwordGrantHandler;
	
	
	/**
	 * Creates a new delegating password grant handler.
	 *
	 * @param authzStore           The authorisation store. Must not be
	 *                             {@code null}.
	 * @param idTokenFactory       The ID token factory. Must not be
	 *                             {@code null}.
	 * @param passwordGrantHandler The password grant handler SPI,
	 *                             {@code null} if not available.
	 */
	public DelegatingPasswordGrantHandler(final AuthorizationStore authzStore,
					      final IDTokenFactory idTokenFactory,
					      final @Nullable PasswordGrantHandler passwordGrantHandler) {
		// The SPI is handed to the base class as well; this field keeps its concrete type so that
		// processGrant can be called on it.
		super(authzStore, idTokenFactory, passwordGrantHandler);
		this.passwordGrantHandler = passwordGrantHandler;
	}
	
	
	@Override
	public TokenResponse process(final ResourceOwnerPasswordCredentialsGrant grant,
				     final ExtractedTokenRequestParameters tokenRequestParams,
				     final ClientDetails clientDetails,
				     final RequestContext requestCtx) {
		
		// Without a configured SPI the grant is answered with an unavailable error, before
		// anything is dereferenced.
		if (passwordGrantHandler == null) {
			return createTokenErrorResponseForUnavailable(GrantType.PASSWORD);
		}
		
		// The token endpoint policy accepts only identified clients
		OIDCClientInformation clientInfo = clientDetails.getInfo();
		
		try {
			// The client info is used without a null check, so a null info would throw here. The
			// client counts as confidential only for ClientType.CONFIDENTIAL; any other type,
			// including null, gives false.
			return processSPIResponse(
				clientInfo,
				passwordGrantHandler.processGrant(
					grant,
					tokenRequestParams,
					clientInfo.getID(),
					ClientType.CONFIDENTIAL.equals(clientDetails.getType()),
					clientInfo.getOIDCMetadata(),
					new DefaultGrantHandlerContext(requestCtx)),
				requestCtx);
		} catch (GeneralException e) {
			// A GeneralException from the SPI or from processing its response becomes a token
			// error response instead of propagating.
			return toTokenResponse(e);
		}
	}
}
