package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service provider interface (SPI) for a handler of the OAuth 2.0 resource
 * owner password credentials grant (RFC 6749, section 4.3).
 */
public interface PasswordGrantHandler extends GrantHandler {


	/**
	 * Returns {@link GrantType#PASSWORD}.
	 *
	 * @return The password grant type.
	 */
	@Override
	default GrantType getGrantType() {

		// The resource owner password grant type is fixed by this interface. The handler still
		// receives the confidentialClient flag, because public clients may also reach it.
		return GrantType.PASSWORD;
	}


	/**
	 * Handles a resource owner password credentials grant.
	 *
	 * @param grant              The password grant. Must not be
	 *                           {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The ID of the requesting client. Must
	 *                           not be {@code null}.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has authenticated.
	 * @param clientMetadata     The metadata of the client. Must not be
	 *                           {@code null}.
	 * @param handlerContext     The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation.
	 *
	 * @throws GeneralException If the grant is invalid or not
	 *                          authorised; the error object is returned
	 *                          to the client.
	 */
	SubjectAuthorization processGrant(final ResourceOwnerPasswordCredentialsGrant grant,
					  final TokenRequestParameters tokenRequestParams,
					  final ClientID clientID,
					  final boolean confidentialClient,
					  final OIDCClientMetadata clientMetadata,
					  final GrantHandlerContext handlerContext)
		throws GeneralException;
}
