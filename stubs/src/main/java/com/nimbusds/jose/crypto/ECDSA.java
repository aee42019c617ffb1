/* Stand-in helper for the maker's library ECDSA classes: the JCA names and curves of the JWS EC algorithms. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Signature;
import java.security.interfaces.ECKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;


/**
 * The JCA signature algorithms (raw R || S format, IEEE P1363) and the
 * curves of the JWS EC algorithms (RFC 7518 section 3.4, RFC 8812).
 */
final class ECDSA {


	static JWSAlgorithm resolveAlgorithm(final Curve curve)
		throws JOSEException {

		if (Curve.P_256.equals(curve)) return JWSAlgorithm.ES256;
		if (Curve.SECP256K1.equals(curve)) return JWSAlgorithm.ES256K;
		if (Curve.P_384.equals(curve)) return JWSAlgorithm.ES384;
		if (Curve.P_521.equals(curve)) return JWSAlgorithm.ES512;
		throw new JOSEException("Unsupported elliptic curve: " + curve);
	}


	static JWSAlgorithm resolveAlgorithm(final ECKey key)
		throws JOSEException {

		Curve curve = Curve.forECParameterSpec(key.getParams());
		if (curve == null) {
			throw new JOSEException("Unsupported elliptic curve");
		}
		return resolveAlgorithm(curve);
	}


	static Signature getSignature(final JWSAlgorithm alg, final Provider provider)
		throws GeneralSecurityException, JOSEException {

		String jcaAlg;
		if (JWSAlgorithm.ES256.equals(alg) || JWSAlgorithm.ES256K.equals(alg)) {
			jcaAlg = "SHA256withECDSAinP1363Format";
		} else if (JWSAlgorithm.ES384.equals(alg)) {
			jcaAlg = "SHA384withECDSAinP1363Format";
		} else if (JWSAlgorithm.ES512.equals(alg)) {
			jcaAlg = "SHA512withECDSAinP1363Format";
		} else {
			throw new JOSEException("Unsupported ECDSA algorithm: " + alg);
		}
		return JCAHelper.signature(jcaAlg, provider);
	}


	static int signatureByteLength(final JWSAlgorithm alg) {
		if (JWSAlgorithm.ES384.equals(alg)) return 96;
		if (JWSAlgorithm.ES512.equals(alg)) return 132;
		// Any other algorithm gives 64 here; the library's ECDSA throws JOSEException for it.
		return 64;
	}


	private ECDSA() {}
}
