package com.nimbusds.openid.connect.provider.token;

import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.openid.connect.provider.clientauth.ClientType;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

/**
 * Token endpoint policy utilities (internal use).
 */
final class TokenEndpointPolicy {



	/**
	 * Checks if the specified type of client is accepted for the
	 * specified grant type at the token endpoint.
	 *
	 * @param clientType The type of client. Must not be {@code null}.
	 * @param grantType  The grant type. Must not be {@code null}.
	 *
	 * @return {@code true} if the client type is accepted.
	 */
	public static boolean isAcceptedClientType(final ClientType clientType,
						   final GrantType grantType) {

		// Authorization code, refresh token, password and token exchange grants accept both
		// confidential and public clients.
		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {

			return clientType.equals(ClientType.CONFIDENTIAL) || clientType.equals(ClientType.PUBLIC);

		} else if (GrantType.REFRESH_TOKEN.equals(grantType)) {

			return clientType.equals(ClientType.CONFIDENTIAL) || clientType.equals(ClientType.PUBLIC);

		} else if (GrantType.PASSWORD.equals(grantType)) {

			return clientType.equals(ClientType.CONFIDENTIAL) || clientType.equals(ClientType.PUBLIC);

		} else if (GrantType.TOKEN_EXCHANGE.equals(grantType)) {

			return clientType.equals(ClientType.CONFIDENTIAL) || clientType.equals(ClientType.PUBLIC);

		} else if (GrantType.CLIENT_CREDENTIALS.equals(grantType)) {

			// Client credentials and CIBA require a confidential client.
			return clientType.equals(ClientType.CONFIDENTIAL);

		} else if (GrantType.JWT_BEARER.equals(grantType) || GrantType.SAML2_BEARER.equals(grantType)) {

			// Any client type accepted
			return true;

		} else if (GrantType.CIBA.equals(grantType)) {

			return clientType.equals(ClientType.CONFIDENTIAL);

		} else {

			// A grant type not listed here throws instead of returning false, so callers must
			// handle only the listed grants.
			throw new IllegalArgumentException("Unexpected grant type: " + grantType);
		}
	}


	/**
	 * Checks if the grant type is authorised for the specified OpenID
	 * Connect client.
	 *
	 * @param grantType  The grant type.
	 * @param clientInfo The client information. May be {@code null}.
	 *
	 * @return {@code true} if the grant type is authorised for the
	 *         client.
	 */
	public static boolean isAuthorizedClient(final GrantType grantType,
						 final OIDCClientInformation clientInfo) {

		if (GrantType.AUTHORIZATION_CODE.equals(grantType)) {
			// Registered-client grants require client information that lists this grant type in
			// its metadata; null information or a null grant list gives false.
			return clientInfo != null &&
					clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.REFRESH_TOKEN.equals(grantType)) {

			return clientInfo != null &&
					clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.PASSWORD.equals(grantType)) {

			return clientInfo != null &&
					clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.CLIENT_CREDENTIALS.equals(grantType)) {

			return  clientInfo != null &&
					clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.TOKEN_EXCHANGE.equals(grantType)) {

			return clientInfo != null &&
					clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.CIBA.equals(grantType)) {

			return clientInfo != null &&
					clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType);

		} else if (GrantType.JWT_BEARER.equals(grantType) || GrantType.SAML2_BEARER.equals(grantType)) {
			// JWT and SAML bearer grants pass with no client information at all; with it, the
			// client's metadata must list the grant type.
			return clientInfo == null || (
				clientInfo.getMetadata().getGrantTypes() != null &&
					clientInfo.getMetadata().getGrantTypes().contains(grantType));

		} else {

			throw new IllegalArgumentException("Unexpected grant type: " + grantType);
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private TokenEndpointPolicy() {}
}
