/* Stand-in for the maker's library: helper with the checks shared by the DPoP verifiers of this package. */
package com.nimbusds.oauth2.sdk.dpop.verifiers;


import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.util.singleuse.AlreadyUsedException;
import com.nimbusds.oauth2.sdk.util.singleuse.SingleUseChecker;
import com.nimbusds.openid.connect.sdk.Nonce;


/**
 * The DPoP proof checks shared by the token endpoint and protected
 * resource verifiers (RFC 9449, section 4.3).
 */
abstract class DPoPCommonVerifier {


	/**
	 * The DPoP proof JWT type.
	 */
	static final JOSEObjectType DPOP_JWT_TYPE = new JOSEObjectType("dpop+jwt");


	/**
	 * The accepted JWS algorithms.
	 */
	private final Set<JWSAlgorithm> acceptedJWSAlgs;


	/**
	 * The maximum clock skew for the {@code iat} in the future, in
	 * seconds.
	 */
	private final long maxClockSkewSeconds;


	/**
	 * The maximum proof age, in seconds.
	 */
	private final long maxAgeSeconds;


	/**
	 * The single-use checker for the proof JWT IDs, {@code null} if none.
	 */
	private final SingleUseChecker<DPoPProofUse> singleUseChecker;


	/**
	 * Creates a new DPoP proof verifier.
	 *
	 * @param acceptedJWSAlgs     The accepted JWS algorithms. Must be
	 *                            supported and not {@code null}.
	 * @param maxClockSkewSeconds The maximum clock skew, in seconds.
	 * @param maxAgeSeconds       The maximum proof age, in seconds.
	 * @param singleUseChecker    The single-use checker for the proof
	 *                            JWT IDs, {@code null} if none.
	 */
	DPoPCommonVerifier(final Set<JWSAlgorithm> acceptedJWSAlgs,
			   final long maxClockSkewSeconds,
			   final long maxAgeSeconds,
			   final SingleUseChecker<DPoPProofUse> singleUseChecker) {

		if (acceptedJWSAlgs == null || acceptedJWSAlgs.isEmpty()) {
			throw new IllegalArgumentException("The accepted JWS algorithms must not be null or empty");
		}
		if (! DPoPTokenRequestVerifier.SUPPORTED_JWS_ALGORITHMS.containsAll(acceptedJWSAlgs)) {
			throw new IllegalArgumentException("Unsupported DPoP JWS algorithm(s): " + acceptedJWSAlgs);
		}
		this.acceptedJWSAlgs = Collections.unmodifiableSet(new HashSet<>(acceptedJWSAlgs));
		this.maxClockSkewSeconds = maxClockSkewSeconds;
		this.maxAgeSeconds = maxAgeSeconds;
		this.singleUseChecker = singleUseChecker;
	}


	/**
	 * Normalises a URI for the {@code htu} comparison: lower case scheme
	 * and host, no default port, empty path as {@code /}, no query and
	 * fragment.
	 */
	static String normalizeHTU(final URI uri)
		throws URISyntaxException {

		String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : null;
		String host = uri.getHost() != null ? uri.getHost().toLowerCase() : null;
		int port = uri.getPort();
		if ("https".equals(scheme) && port == 443 || "http".equals(scheme) && port == 80) {
			port = -1;
		}
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		return new URI(scheme, null, host, port, null, null, null).toString() + path;
	}


	/**
	 * Creates a JWS verifier for the public JWK of a proof.
	 */
	private static JWSVerifier createVerifier(final JWK jwk)
		throws JOSEException {

		if (KeyType.OKP.equals(jwk.getKeyType())) {
			return new Ed25519Verifier(jwk.toOctetKeyPair());
		}

		PublicKey publicKey = ((AsymmetricJWK) jwk).toPublicKey();

		if (publicKey instanceof RSAPublicKey) {
			return new RSASSAVerifier((RSAPublicKey) publicKey);
		} else if (publicKey instanceof ECPublicKey) {
			return new ECDSAVerifier((ECPublicKey) publicKey);
		}
		throw new JOSEException("Unsupported DPoP proof JWK type: " + jwk.getKeyType());
	}


	/**
	 * Verifies a DPoP proof and returns its JWK thumbprint confirmation.
	 *
	 * @param method     The expected HTTP method ({@code htm}).
	 * @param uri        The expected HTTP URI ({@code htu}).
	 * @param issuer     The proof issuer, for the single-use check.
	 * @param proof      The DPoP proof.
	 * @param requireATH {@code true} if an {@code ath} claim is required.
	 * @param nonce      The expected nonce, {@code null} if none.
	 *
	 * @return The JWK thumbprint confirmation of the proof key.
	 *
	 * @throws InvalidDPoPProofException If the proof is invalid.
	 * @throws JOSEException             If the signature couldn't be
	 *                                   checked.
	 */
	JWKThumbprintConfirmation verifyProof(final String method,
					      final URI uri,
					      final DPoPIssuer issuer,
					      final SignedJWT proof,
					      final boolean requireATH,
					      final Nonce nonce)
		throws InvalidDPoPProofException, JOSEException {

		if (proof == null) {
			throw new InvalidDPoPProofException("Missing DPoP proof");
		}

		JWSHeader header = proof.getHeader();

		if (! DPOP_JWT_TYPE.equals(header.getType())) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: The typ header must be " + DPOP_JWT_TYPE);
		}

		if (! acceptedJWSAlgs.contains(header.getAlgorithm())) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Unsupported JWS algorithm " + header.getAlgorithm());
		}

		JWK jwk = header.getJWK();

		if (jwk == null) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing jwk header parameter");
		}

		if (jwk.isPrivate()) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: The jwk header parameter must be a public key");
		}

		JWTClaimsSet claims;
		try {
			claims = proof.getJWTClaimsSet();
		} catch (java.text.ParseException e) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Invalid JWT claims set: " + e.getMessage());
		}

		String jti = claims.getJWTID();
		if (jti == null || jti.isBlank()) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing jti claim");
		}

		String htm;
		URI htu;
		Date iat = claims.getIssueTime();
		try {
			htm = claims.getStringClaim("htm");
			htu = claims.getURIClaim("htu");
		} catch (java.text.ParseException e) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Invalid htm or htu claim: " + e.getMessage());
		}

		if (htm == null) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing htm claim");
		}
		if (htu == null) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing htu claim");
		}
		if (iat == null) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing iat claim");
		}

		if (requireATH && claims.getClaim("ath") == null) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Missing ath claim");
		}

		if (! method.equalsIgnoreCase(htm)) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: The htm claim doesn't match the HTTP method " + method);
		}

		try {
			if (! normalizeHTU(uri).equals(normalizeHTU(htu))) {
				throw new InvalidDPoPProofException("Invalid DPoP proof: The htu claim doesn't match the HTTP URI " + uri);
			}
		} catch (URISyntaxException e) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Invalid htu claim: " + e.getMessage());
		}

		long now = new Date().getTime();

		if (iat.getTime() > now + maxClockSkewSeconds * 1000L) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: The iat claim is ahead of the current time");
		}
		if (iat.getTime() < now - maxAgeSeconds * 1000L) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: The iat claim is too old");
		}

		if (nonce != null) {
			String proofNonce;
			try {
				proofNonce = claims.getStringClaim("nonce");
			} catch (java.text.ParseException e) {
				throw new InvalidDPoPProofException("Invalid DPoP proof: Invalid nonce claim");
			}
			if (! nonce.getValue().equals(proofNonce)) {
				throw new InvalidDPoPProofException("Invalid DPoP proof: Missing or unexpected nonce claim");
			}
		}

		if (! proof.verify(createVerifier(jwk))) {
			throw new InvalidDPoPProofException("Invalid DPoP proof: Invalid JWS signature");
		}

		if (singleUseChecker != null) {
			try {
				singleUseChecker.markAsUsed(new DPoPProofUse(issuer, new JWTID(jti), maxAgeSeconds + maxClockSkewSeconds));
			} catch (AlreadyUsedException e) {
				throw new InvalidDPoPProofException("Detected DPoP proof replay: The jti was already used");
			}
		}

		return JWKThumbprintConfirmation.of(jwk);
	}
}
