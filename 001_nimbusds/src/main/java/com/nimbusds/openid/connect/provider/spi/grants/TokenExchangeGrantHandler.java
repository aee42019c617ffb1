package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.tokenexchange.TokenExchangeGrant;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.util.function.Supplier;

/**
 * Service provider interface (SPI) for a handler of the OAuth 2.0 token
 * exchange grant (RFC 8693).
 */
public interface TokenExchangeGrantHandler extends GrantHandler {


	/**
	 * Returns {@link GrantType#TOKEN_EXCHANGE}.
	 *
	 * @return The token exchange grant type.
	 */
	@Override
	default GrantType getGrantType() {

		// Defaulted to the RFC 8693 token exchange grant. Unlike the third-party handlers,
		// processGrant always gets a non-null client ID and client metadata, and the subject token
		// is introspected by the server. The signer is passed as a Supplier, so one need only be
		// obtained when the handler calls get().
		return GrantType.TOKEN_EXCHANGE;
	}


	/**
	 * Handles a token exchange grant.
	 *
	 * @param tokenExchangeGrant The token exchange grant. Must not be
	 *                           {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The ID of the requesting client. Must
	 *                           not be {@code null}.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has authenticated.
	 * @param clientMetadata     The metadata of the client. Must not be
	 *                           {@code null}.
	 * @param tokenIntrospection Introspection of the subject token. Must
	 *                           not be {@code null}.
	 * @param jwtSignerSupplier  Supplier of a signer of JWTs with the key
	 *                           of the server. Must not be {@code null}.
	 * @param handlerContext     The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the grant is invalid or not
	 *                          authorised; the error object is returned
	 *                          to the client.
	 */
	TokenExchangeAuthorization processGrant(final TokenExchangeGrant tokenExchangeGrant,
						final TokenRequestParameters tokenRequestParams,
						final ClientID clientID,
						final boolean confidentialClient,
						final OIDCClientMetadata clientMetadata,
						final TokenIntrospection tokenIntrospection,
						final Supplier<JWTSigner> jwtSignerSupplier,
						final GrantHandlerContext handlerContext)
		throws GeneralException;
}
