/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import com.nimbusds.jwt.SignedJWT;
import net.jcip.annotations.Immutable;


/**
 * JWT assertion signed with the client private key, {@code private_key_jwt}
 * (RFC 7523, OpenID Connect Core, section 9).
 */
@Immutable
public final class PrivateKeyJWT extends JWTAuthentication {


	/**
	 * Creates a new {@code private_key_jwt} authentication.
	 *
	 * @param clientAssertion The client assertion, signed. Must not be
	 *                        {@code null}.
	 *
	 * @throws IllegalArgumentException If the assertion claims are
	 *                                  invalid.
	 */
	public PrivateKeyJWT(final SignedJWT clientAssertion) {

		super(ClientAuthenticationMethod.PRIVATE_KEY_JWT, clientAssertion);
	}
}
