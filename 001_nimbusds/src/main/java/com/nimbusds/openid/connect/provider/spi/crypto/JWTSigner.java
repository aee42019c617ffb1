package com.nimbusds.openid.connect.provider.spi.crypto;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/**
 * Signer of JSON Web Tokens (JWTs) with the signing key of the OpenID
 * provider / authorisation server.
 */
public interface JWTSigner {


	/**
	 * Signs a JWT.
	 *
	 * @param jwtType   The JWT type ({@code typ}) header parameter,
	 *                  {@code null} if none.
	 * @param jwtClaims The JWT claims. Must not be {@code null}.
	 *
	 * @return The signed JWT.
	 */
	SignedJWT sign(final JOSEObjectType jwtType, final JWTClaimsSet jwtClaims);
}
