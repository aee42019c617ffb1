/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import com.nimbusds.jwt.SignedJWT;
import net.jcip.annotations.Immutable;


/**
 * JWT assertion MAC-ed with the client secret, {@code client_secret_jwt}
 * (RFC 7523, OpenID Connect Core, section 9).
 */
@Immutable
public final class ClientSecretJWT extends JWTAuthentication {


	/**
	 * Creates a new {@code client_secret_jwt} authentication.
	 *
	 * @param clientAssertion The client assertion, signed. Must not be
	 *                        {@code null}.
	 *
	 * @throws IllegalArgumentException If the assertion claims are
	 *                                  invalid.
	 */
	public ClientSecretJWT(final SignedJWT clientAssertion) {

		super(ClientAuthenticationMethod.CLIENT_SECRET_JWT, clientAssertion);
	}
}
