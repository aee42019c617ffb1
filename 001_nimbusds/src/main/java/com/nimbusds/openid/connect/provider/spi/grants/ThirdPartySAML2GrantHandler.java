package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Service provider interface (SPI) for a handler of the SAML 2.0 bearer
 * grant (RFC 7522). The handler verifies the assertion, its issuer,
 * signature and conditions.
 */
public interface ThirdPartySAML2GrantHandler extends GrantHandler {


	/**
	 * Returns {@link GrantType#SAML2_BEARER}.
	 *
	 * @return The SAML 2.0 bearer grant type.
	 */
	@Override
	default GrantType getGrantType() {

		// Defaulted so that every implementation reports the SAML 2.0 bearer grant (RFC 7522)
		// without repeating it. Overriding it would not match processThirdPartyGrant, whose
		// assertion input is a BASE64URL-encoded SAML assertion. Unlike the JWT handler, the
		// implementation checks the whole assertion here: issuer, signature and conditions.
		return GrantType.SAML2_BEARER;
	}


	/**
	 * Handles a SAML 2.0 bearer grant with a third-party assertion.
	 *
	 * @param samlAssertion      The BASE64URL-encoded SAML 2.0
	 *                           assertion. Must not be {@code null}.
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
	ThirdPartyAssertionAuthorization processThirdPartyGrant(final Base64URL samlAssertion,
								final TokenRequestParameters tokenRequestParams,
								final @Nullable ClientID clientID,
								final boolean confidentialClient,
								final @Nullable OIDCClientMetadata clientMetadata,
								final GrantHandlerContext handlerContext)
		throws GeneralException;
}
