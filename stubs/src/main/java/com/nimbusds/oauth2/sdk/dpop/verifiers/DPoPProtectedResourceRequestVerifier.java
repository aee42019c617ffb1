/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


import java.net.URI;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.DPoPUtils;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.token.DPoPAccessToken;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.sdk.Nonce;
import net.jcip.annotations.ThreadSafe;


/**
 * Verifies DPoP proofs sent with DPoP access tokens to protected resources
 * (RFC 9449, sections 4.3 and 7): the proof itself, its {@code ath} hash
 * of the access token, and the binding of the token to the proof key.
 */
@ThreadSafe
public class DPoPProtectedResourceRequestVerifier extends DPoPCommonVerifier {


	/**
	 * Creates a new DPoP proof verifier for protected resources.
	 *
	 * @param acceptedJWSAlgs  The accepted JWS algorithms. Must be
	 *                         supported and not {@code null}.
	 * @param maxClockSkew     The maximum clock skew, in seconds.
	 * @param maxAge           The maximum proof age, in seconds.
	 * @param singleUseChecker The single-use checker for the proof JWT
	 *                         IDs, {@code null} if none.
	 */
	public DPoPProtectedResourceRequestVerifier(final Set<JWSAlgorithm> acceptedJWSAlgs,
						    final long maxClockSkew,
						    final long maxAge,
						    final SingleUseChecker<DPoPProofUse> singleUseChecker) {

		super(acceptedJWSAlgs, maxClockSkew, maxAge, singleUseChecker);
	}


	/**
	 * Verifies a DPoP proof for a protected resource request.
	 *
	 * @param method      The HTTP method. Must not be {@code null}.
	 * @param uri         The HTTP URI. Must not be {@code null}.
	 * @param issuer      The proof issuer, such as the client ID. Must
	 *                    not be {@code null}.
	 * @param proof       The DPoP proof. Must not be {@code null}.
	 * @param accessToken The DPoP access token. Must not be
	 *                    {@code null}.
	 * @param cnf         The JWK thumbprint confirmation the access
	 *                    token is bound to. Must not be {@code null}.
	 * @param nonce       The expected nonce, {@code null} if none.
	 *
	 * @throws InvalidDPoPProofException      If the proof is invalid.
	 * @throws AccessTokenValidationException If the access token isn't
	 *                                        bound to the proof key.
	 * @throws JOSEException                  If the signature couldn't
	 *                                        be checked.
	 */
	public void verify(final String method,
			   final URI uri,
			   final DPoPIssuer issuer,
			   final SignedJWT proof,
			   final DPoPAccessToken accessToken,
			   final JWKThumbprintConfirmation cnf,
			   final Nonce nonce)
		throws InvalidDPoPProofException, AccessTokenValidationException, JOSEException {

		JWKThumbprintConfirmation proofCnf = verifyProof(method, uri, issuer, proof, true, nonce);

		String ath;
		try {
			ath = proof.getJWTClaimsSet().getStringClaim("ath");
		} catch (java.text.ParseException e) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Invalid ath claim");
		}

		if (! new Base64URL(ath).equals(DPoPUtils.computeSHA256(accessToken))) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: The ath claim doesn't match the access token hash");
		}

		if (cnf == null || ! cnf.equals(proofCnf)) {
			throw new AccessTokenValidationException("The DPoP proof key doesn't match the JWK thumbprint confirmation of the access token");
		}
	}
}
