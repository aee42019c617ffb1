package com.nimbusds.openid.connect.provider.spi.nativesso;

import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;
import com.nimbusds.openid.connect.provider.spi.grants.TokenRequestParameters;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

/**
 * Service provider interface (SPI) for the authorisation of native
 * clients in a native client group single sign-on (SSO) session
 * (OpenID Connect Native SSO for Mobile Apps). Implementations are loaded
 * with {@link java.util.ServiceLoader}; at most one may be enabled.
 */
public interface DeviceSSOHandler extends Lifecycle {


	/**
	 * Processes a back-channel (token exchange) request of a native
	 * client to join the SSO session, after the server has validated the
	 * ID token and the device secret.
	 *
	 * @param subject            The local subject of the ID token. Must
	 *                           not be {@code null}.
	 * @param idTokenClaims      The claims of the validated ID token.
	 *                           Must not be {@code null}.
	 * @param subjectSession     The native client group SSO session.
	 *                           Must not be {@code null}.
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
	 * @throws GeneralException If the request is denied; the error
	 *                          object is returned to the client.
	 */
	DeviceSSOBackChannelAuthorization processBackChannelRequest(final Subject subject,
								   final IDTokenClaimsSet idTokenClaims,
								   final SubjectSession subjectSession,
								   final TokenRequestParameters tokenRequestParams,
								   final ClientID clientID,
								   final boolean confidentialClient,
								   final OIDCClientMetadata clientMetadata,
								   final DeviceSSOHandlerContext handlerContext)
		throws GeneralException;
}
