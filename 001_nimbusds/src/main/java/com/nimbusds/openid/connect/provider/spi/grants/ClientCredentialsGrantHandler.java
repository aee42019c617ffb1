package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service provider interface (SPI) for a handler of the OAuth 2.0 client
 * credentials grant (RFC 6749, section 4.4). The client is confidential and
 * has authenticated.
 */
public interface ClientCredentialsGrantHandler extends GrantHandler {


	/**
	 * Returns {@link GrantType#CLIENT_CREDENTIALS}.
	 *
	 * @return The client credentials grant type.
	 */
	@Override
	default GrantType getGrantType() {

		// The grant type comes from the interface, so implementations inherit it and need not
		// override it. The method is called the same way on every GrantHandler.
		return GrantType.CLIENT_CREDENTIALS;
	}


	/**
	 * Handles a client credentials grant.
	 *
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The ID of the authenticated client. Must
	 *                           not be {@code null}.
	 * @param clientMetadata     The metadata of the client. Must not be
	 *                           {@code null}.
	 * @param handlerContext     The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the grant is not authorised; the error
	 *                          object is returned to the client.
	 */
	SubjectAuthorization processGrant(final TokenRequestParameters tokenRequestParams,
					  final ClientID clientID,
					  final OIDCClientMetadata clientMetadata,
					  final GrantHandlerContext handlerContext)
		throws GeneralException;
}
