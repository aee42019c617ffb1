package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.jose.JWSHeader;

/**
 * Context of a client authentication with a JWT signed with the private
 * key of the client ({@code private_key_jwt}).
 */
public interface PrivateKeyJWTContext extends ClientAuthenticationContext {


	/**
	 * Returns the JWS header of the client authentication JWT.
	 *
	 * @return The JWS header.
	 */
	JWSHeader getJWSHeader();
}
