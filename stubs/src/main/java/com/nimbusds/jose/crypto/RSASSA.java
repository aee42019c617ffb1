/* Stand-in helper for the maker's library RSA signature classes: the JCA names of the JWS RSA algorithms. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;


/**
 * The JCA signature algorithms of the JWS RSA algorithms.
 */
final class RSASSA {


	static Signature getSignature(final JWSAlgorithm alg, final java.security.Provider provider)
		throws GeneralSecurityException, JOSEException {

		String name = alg.getName();
		String hash = name.substring(2);
		if (name.startsWith("RS") && JWSAlgorithm.Family.RSA.contains(alg)) {
			return JCAHelper.signature("SHA" + hash + "withRSA", provider);
		}
		if (name.startsWith("PS") && JWSAlgorithm.Family.RSA.contains(alg)) {
			Signature sig = JCAHelper.signature("RSASSA-PSS", provider);
			int saltLen = Integer.parseInt(hash) / 8;
			sig.setParameter(new PSSParameterSpec("SHA-" + hash, "MGF1", new MGF1ParameterSpec("SHA-" + hash), saltLen, 1));
			return sig;
		}
		throw new JOSEException("Unsupported RSASSA algorithm: " + alg);
	}


	private RSASSA() {}
}
