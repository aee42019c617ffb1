package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.jwt.JWT;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service provider interface (SPI) for a handler of the JWT bearer grant
 * (RFC 7523) where the assertion is issued by a third party. The server
 * has verified the audience, expiration and required claims of the
 * assertion; the handler verifies its issuer and signature.
 */
public interface ThirdPartyJWTGrantHandler extends GrantHandler {


	/**
	 * Returns {@link GrantType#JWT_BEARER}.
	 *
	 * @return The JWT bearer grant type.
	 */
	@Override
	default GrantType getGrantType() {

		// Defaulted so that every implementation reports the JWT bearer grant (RFC 7523) without
		// repeating it. Overriding it with another grant type would not match
		// processThirdPartyGrant, which only takes a JWT assertion. The server checks only
		// audience, expiration and required claims, so the implementation must still verify issuer
		// and signature.
		return GrantType.JWT_BEARER;
	}


	/**
	 * Handles a JWT bearer grant with a third-party assertion.
	 *
	 * @param jwtAssertion       The JWT assertion. Must not be
	 *                           {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The ID of the requesting client,
	 *                           {@code null} if it didn't identify
	 *                           itself.
	 * @param confidentialClient {@code true} if the client is
	 *                           confidential and has authenticated.
	 * @param clientMetadata     The metadata of the client, {@code null}
	 *                           if it didn't identify itself.
	 * @param handlerContext     The handler context. Must not be
	 *                           {@code null}.
	 *
	 * @return The authorisation, with the ID of the client to issue the
	 *         tokens to.
	 *
	 * @throws GeneralException If the assertion is invalid or the grant
	 *                          not authorised; the error object is
	 *                          returned to the client.
	 */
	ThirdPartyAssertionAuthorization processThirdPartyGrant(final JWT jwtAssertion,
								final TokenRequestParameters tokenRequestParams,
								final @Nullable ClientID clientID,
								final boolean confidentialClient,
								final @Nullable OIDCClientMetadata clientMetadata,
								final GrantHandlerContext handlerContext)
		throws GeneralException;
}
