package com.nimbusds.openid.connect.provider.ciba.endpoint;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * CIBA request claims verifier. Verifies the claims constraints required
 * by the OpenID Provider for signed and encrypted CIBA requests.
 *
 * <ul>
 *     <li>Expected issuer: the CIBA client ID.
 *     <li>Expected audience: the OpenID Provider issuer identifier
 *         (base URL).
 *     <li>Required claims: {@code iss}, {@code aud}, {@code exp},
 *         {@code iat}, {@code nbf}, {@code jti}.
 * </ul>
 */
@ThreadSafe
public class CIBARequestClaimsVerifier extends DefaultJWTClaimsVerifier<SecurityContext> {
	
	
	/**
	 * Creates a new CIBA request claims verifier.
	 *
	 * @param opIssuer   The OpenID Provider issuer. Must not be
	 *                   {@code null}.
	 * @param clientID   The CIBA client ID. Must not be {@code null}.
	 */
	public CIBARequestClaimsVerifier(final Issuer opIssuer, final ClientID clientID) {
		// The first argument is the accepted audience (the OP issuer) and the exact-match claims
		// fix iss to the client ID; iss and aud are therefore required in effect even though only
		// exp, iat, nbf and jti are listed as required.
		super(opIssuer.getValue(),
			new JWTClaimsSet.Builder()
				.issuer(clientID.getValue())
				.build(),
			Set.of("exp", "iat", "nbf", "jti"));
	}
}
