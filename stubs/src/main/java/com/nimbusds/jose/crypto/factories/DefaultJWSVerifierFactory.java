/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto.factories;


import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;


/**
 * Creates a JWS verifier for a JWS header and a candidate key: HMAC,
 * RSA, EC or Ed25519.
 */
public class DefaultJWSVerifierFactory {


	/**
	 * Creates a JWS verifier for the specified header and key.
	 *
	 * @param header The JWS header. Must not be {@code null}.
	 * @param key    The key. Must not be {@code null}.
	 *
	 * @return The JWS verifier.
	 *
	 * @throws JOSEException If the key doesn't suit the algorithm.
	 */
	public JWSVerifier createJWSVerifier(final JWSHeader header, final Key key)
		throws JOSEException {

		JWSAlgorithm alg = header.getAlgorithm();

		if (JWSAlgorithm.Family.HMAC_SHA.contains(alg) && key instanceof SecretKey) {
			return new MACVerifier((SecretKey) key);
		}
		if (JWSAlgorithm.Family.RSA.contains(alg) && key instanceof RSAPublicKey) {
			return new RSASSAVerifier((RSAPublicKey) key);
		}
		if (JWSAlgorithm.Family.EC.contains(alg) && key instanceof ECPublicKey) {
			return new ECDSAVerifier((ECPublicKey) key);
		}
		if (JWSAlgorithm.EdDSA.equals(alg)
			&& ("Ed25519".equalsIgnoreCase(key.getAlgorithm()) || "EdDSA".equalsIgnoreCase(key.getAlgorithm()))) {
			byte[] der = key.getEncoded();
			if (der != null && der.length >= 32) {
				byte[] raw = Arrays.copyOfRange(der, der.length - 32, der.length);
				return new Ed25519Verifier(new OctetKeyPair.Builder(Curve.Ed25519, Base64URL.encode(raw)).build());
			}
		}
		// A key of the wrong type for a known algorithm also ends here as a plain JOSEException;
		// the library throws a KeyTypeException for that case.
		throw new JOSEException("Unsupported JWS algorithm " + alg + " or key type " + key.getAlgorithm());
	}
}
