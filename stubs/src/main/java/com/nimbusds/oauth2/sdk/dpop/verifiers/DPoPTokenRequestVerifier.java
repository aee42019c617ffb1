/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.sdk.Nonce;
import net.jcip.annotations.ThreadSafe;


/**
 * Verifies DPoP proofs sent with {@code POST} requests to a token (or
 * pushed authorisation request) endpoint (RFC 9449, sections 4.3 and 5).
 */
@ThreadSafe
public class DPoPTokenRequestVerifier extends DPoPCommonVerifier {


	/**
	 * The JWS algorithms that DPoP proofs may be signed with.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_JWS_ALGORITHMS = Collections.unmodifiableSet(new HashSet<>(Set.of(
		JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512,
		JWSAlgorithm.PS256, JWSAlgorithm.PS384, JWSAlgorithm.PS512,
		JWSAlgorithm.ES256, JWSAlgorithm.ES384, JWSAlgorithm.ES512,
		JWSAlgorithm.EdDSA)));


	/**
	 * The endpoint URI.
	 */
	private final URI endpointURI;


	/**
	 * Creates a new DPoP proof verifier for a token endpoint.
	 *
	 * @param acceptedJWSAlgs  The accepted JWS algorithms. Must be
	 *                         supported and not {@code null}.
	 * @param endpointURI      The endpoint URI, for the {@code htu}
	 *                         check. Must not be {@code null}.
	 * @param maxClockSkew     The maximum clock skew, in seconds.
	 * @param maxAge           The maximum proof age, in seconds.
	 * @param singleUseChecker The single-use checker for the proof JWT
	 *                         IDs, {@code null} if none.
	 */
	public DPoPTokenRequestVerifier(final Set<JWSAlgorithm> acceptedJWSAlgs,
					final URI endpointURI,
					final long maxClockSkew,
					final long maxAge,
					final SingleUseChecker<DPoPProofUse> singleUseChecker) {

		super(acceptedJWSAlgs, maxClockSkew, maxAge, singleUseChecker);
		if (endpointURI == null) {
			throw new IllegalArgumentException("The endpoint URI must not be null");
		}
		this.endpointURI = endpointURI;
	}


	/**
	 * Verifies a DPoP proof for a {@code POST} to the endpoint.
	 *
	 * @param issuer The proof issuer, such as the client ID. Must not be
	 *               {@code null}.
	 * @param proof  The DPoP proof. Must not be {@code null}.
	 * @param nonce  The expected nonce, {@code null} if none.
	 *
	 * @return The JWK thumbprint confirmation of the proof key, for
	 *         binding the issued token.
	 *
	 * @throws InvalidDPoPProofException If the proof is invalid.
	 * @throws JOSEException             If the signature couldn't be
	 *                                   checked.
	 */
	public JWKThumbprintConfirmation verify(final DPoPIssuer issuer,
						final SignedJWT proof,
						final Nonce nonce)
		throws InvalidDPoPProofException, JOSEException {

		return verifyProof("POST", endpointURI, issuer, proof, false, nonce);
	}
}
