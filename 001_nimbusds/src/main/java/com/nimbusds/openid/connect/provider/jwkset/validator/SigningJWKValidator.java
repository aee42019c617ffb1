package com.nimbusds.openid.connect.provider.jwkset.validator;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Signer;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;


/**
 * Signing JWK validator. Tests a signing key by signing a message with its
 * private part and verifying the signature with its public part.
 */
@ThreadSafe
public final class SigningJWKValidator {


	/**
	 * The test message.
	 */
	private static final byte[] TEST_MESSAGE = "Signing JWK test".getBytes(StandardCharsets.UTF_8);


	/**
	 * Tests the specified signing JWK with the default JCA providers.
	 *
	 * @param jwk The signing JWK, RSA, EC or Ed25519. Must not be
	 *            {@code null}.
	 *
	 * @throws JOSEException If the JWK isn't supported or the test
	 *                       failed.
	 */
	public static void testSignAndVerify(final JWK jwk)
		throws JOSEException {

		// Null providers leave the signer and verifier on the default JCA providers.
		testSignAndVerify(jwk, null, null);
	}


	/**
	 * Tests the specified signing JWK: RSA keys with RS256 (or the
	 * {@code alg} of the key), EC keys with the ECDSA algorithm of their
	 * curve, Ed25519 keys with EdDSA.
	 *
	 * @param jwk                The signing JWK, RSA, EC or Ed25519.
	 *                           Must not be {@code null}.
	 * @param jcaSignProvider    The JCA provider for signing (e.g. of a
	 *                           PKCS#11 token), {@code null} for the
	 *                           default.
	 * @param jcaVerifyProvider  The JCA provider for verifying,
	 *                           {@code null} for the default.
	 *
	 * @throws JOSEException If the JWK isn't supported or the test
	 *                       failed.
	 */
	public static void testSignAndVerify(final JWK jwk,
					     final @Nullable Provider jcaSignProvider,
					     final @Nullable Provider jcaVerifyProvider)
		throws JOSEException {

		JWSAlgorithm alg;
		JWSSigner signer;
		JWSVerifier verifier;

		if (jwk instanceof RSAKey) {
			// The alg of the key is used only when it is an RSA JWS algorithm, such as PS256. A
			// missing alg, or any other alg, falls back to RS256.
			alg = jwk.getAlgorithm() instanceof JWSAlgorithm && JWSAlgorithm.Family.RSA.contains((JWSAlgorithm) jwk.getAlgorithm()) ?
				(JWSAlgorithm) jwk.getAlgorithm() : JWSAlgorithm.RS256;
			signer = new RSASSASigner((RSAKey) jwk);
			// The verifier gets only the public part, so a public key that doesn't match the
			// private key fails the test.
			verifier = new RSASSAVerifier(((RSAKey) jwk).toRSAPublicKey());

		} else if (jwk instanceof ECKey) {
			// Throws for a curve with no ECDSA algorithm, before any signer is made.
			alg = ecAlgorithm(((ECKey) jwk).getCurve());
			signer = new ECDSASigner((ECKey) jwk);
			verifier = new ECDSAVerifier(((ECKey) jwk).toECPublicKey());

		} else if (jwk instanceof OctetKeyPair && Curve.Ed25519.equals(((OctetKeyPair) jwk).getCurve())) {
			alg = JWSAlgorithm.EdDSA;
			signer = new Ed25519Signer((OctetKeyPair) jwk);
			verifier = new Ed25519Verifier(((OctetKeyPair) jwk).toPublicJWK());

		} else {
			throw new JOSEException("Unsupported signing JWK with ID " + jwk.getKeyID() + ": " + jwk.getKeyType());
		}

		// Lets the signing happen in a provider such as a PKCS#11 token, while the verifying uses
		// another provider.
		if (jcaSignProvider != null) {
			signer.getJCAContext().setProvider(jcaSignProvider);
		}

		if (jcaVerifyProvider != null) {
			verifier.getJCAContext().setProvider(jcaVerifyProvider);
		}

		JWSHeader header = new JWSHeader.Builder(alg).keyID(jwk.getKeyID()).build();

		Base64URL signature;
		try {
			signature = signer.sign(header, TEST_MESSAGE);
		} catch (JOSEException e) {
			// Wrapped so the message names the key ID.
			throw new JOSEException("Signing with the JWK with ID " + jwk.getKeyID() + " failed: " + e.getMessage(), e);
		}

		// A false result, as opposed to an exception, means the signature was made but didn't
		// verify against the public part.
		if (! verifier.verify(header, TEST_MESSAGE, signature)) {
			throw new JOSEException("The test signature of the JWK with ID " + jwk.getKeyID() + " didn't verify, the public and private parts may not match");
		}
	}


	/**
	 * Returns the ECDSA JWS algorithm for the specified curve.
	 */
	private static JWSAlgorithm ecAlgorithm(final Curve crv)
		throws JOSEException {

		// Returns the first ECDSA algorithm, in family order, whose curves include the given one.
		// forJWSAlgorithm can return null, which is treated as no match.
		for (JWSAlgorithm alg: JWSAlgorithm.Family.EC) {
			Set<Curve> curves = Curve.forJWSAlgorithm(alg);
			if (curves != null && curves.contains(crv)) {
				return alg;
			}
		}

		throw new JOSEException("Unsupported EC curve: " + crv);
	}


	/**
	 * Prevents instantiation.
	 */
	private SigningJWKValidator() {}
}
