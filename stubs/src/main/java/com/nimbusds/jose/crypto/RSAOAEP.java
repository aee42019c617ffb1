/* Stand-in helper for the maker's library RSA encryption classes: the JCA ciphers of the JWE RSA algorithms. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;


/**
 * The JCA ciphers of the JWE RSA key encryption algorithms (RFC 7518,
 * sections 4.2 and 4.3): RSA1_5, RSA-OAEP and RSA-OAEP-256/384/512.
 */
final class RSAOAEP {


	static Cipher init(final JWEAlgorithm alg, final int mode, final Key key, final Provider provider)
		throws GeneralSecurityException, JOSEException {

		if (JWEAlgorithm.RSA1_5.equals(alg)) {
			Cipher cipher = JCAHelper.cipher("RSA/ECB/PKCS1Padding", provider);
			cipher.init(mode, key);
			return cipher;
		}
		String hash;
		MGF1ParameterSpec mgf;
		if (JWEAlgorithm.RSA_OAEP.equals(alg)) {
			hash = "SHA-1";
			mgf = MGF1ParameterSpec.SHA1;
		} else if (JWEAlgorithm.RSA_OAEP_256.equals(alg)) {
			hash = "SHA-256";
			mgf = MGF1ParameterSpec.SHA256;
		} else if (JWEAlgorithm.RSA_OAEP_384.equals(alg)) {
			hash = "SHA-384";
			mgf = MGF1ParameterSpec.SHA384;
		} else if (JWEAlgorithm.RSA_OAEP_512.equals(alg)) {
			hash = "SHA-512";
			mgf = MGF1ParameterSpec.SHA512;
		} else {
			throw new JOSEException("Unsupported JWE algorithm: " + alg);
		}
		Cipher cipher = JCAHelper.cipher("RSA/ECB/OAEPPadding", provider);
		cipher.init(mode, key, new OAEPParameterSpec(hash, "MGF1", mgf, PSource.PSpecified.DEFAULT));
		return cipher;
	}


	private RSAOAEP() {}
}
