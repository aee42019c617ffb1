package com.nimbusds.openid.connect.provider.spi.grants;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service provider interface (SPI) for a handler of the JWT bearer grant
 * (RFC 7523) where the assertion is issued by the client itself. The
 * server has verified the assertion, its signature with the client's
 * registered key or secret, and its claims, before the handler is called.
 */
public interface SelfIssuedJWTGrantHandler extends GrantHandler {


	/**
	 * Returns {@link GrantType#JWT_BEARER}.
	 *
	 * @return The JWT bearer grant type.
	 */
	@Override
	default GrantType getGrantType() {

		// The JWT bearer grant type does not by itself say who issued the assertion. The
		// self-issued case is marked by this interface and by the processSelfIssuedGrant method
		// name.
		return GrantType.JWT_BEARER;
	}


	/**
	 * Handles a JWT bearer grant with a self-issued assertion.
	 *
	 * @param jwtClaimsSet       The verified claims set of the assertion.
	 *                           Must not be {@code null}.
	 * @param tokenRequestParams The token request parameters. Must not
	 *                           be {@code null}.
	 * @param clientID           The ID of the client, the issuer of the
	 *                           assertion. Must not be {@code null}.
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
	SubjectAuthorization processSelfIssuedGrant(final JWTClaimsSet jwtClaimsSet,
						    final TokenRequestParameters tokenRequestParams,
						    final ClientID clientID,
						    final OIDCClientMetadata clientMetadata,
						    final GrantHandlerContext handlerContext)
		throws GeneralException;
}
