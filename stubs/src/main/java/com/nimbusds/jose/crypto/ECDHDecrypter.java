/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64URL;


/**
 * Elliptic Curve Diffie-Hellman decrypter: ECDH-ES and ECDH-ES+A128KW,
 * +A192KW, +A256KW with the Concat KDF (RFC 7518, section 4.6), handed to
 * the JDK's ECDH {@link javax.crypto.KeyAgreement}. The ephemeral public
 * key is checked to be on the curve of the private key.
 */
public class ECDHDecrypter implements JWEDecrypter {


	/**
	 * The private EC key.
	 */
	private final PrivateKey privateKey;


	/**
	 * The curve.
	 */
	private final Curve curve;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new ECDH decrypter.
	 *
	 * @param privateKey The private EC key. Must not be {@code null}.
	 *
	 * @throws JOSEException If the curve isn't supported.
	 */
	public ECDHDecrypter(final ECPrivateKey privateKey)
		throws JOSEException {

		this.privateKey = privateKey;
		// Any curve with a known parameter spec passes here; the library's ECDHDecrypter accepts
		// only P-256, P-384 and P-521.
		this.curve = Curve.forECParameterSpec(privateKey.getParams());
		if (curve == null) {
			throw new JOSEException("Unsupported elliptic curve");
		}
	}


	/**
	 * Creates a new ECDH decrypter.
	 *
	 * @param ecJWK The EC JWK, with the private part. Must not be
	 *              {@code null}.
	 *
	 * @throws JOSEException If the private key couldn't be extracted or
	 *                       the curve isn't supported.
	 */
	public ECDHDecrypter(final ECKey ecJWK)
		throws JOSEException {

		PrivateKey prv = ecJWK.toPrivateKey();
		if (prv == null) {
			throw new JOSEException("The EC JWK doesn't contain a private part");
		}
		this.privateKey = prv;
		this.curve = ecJWK.getCurve();
		if (curve.toECParameterSpec() == null) {
			throw new JOSEException("Unsupported elliptic curve: " + curve);
		}
	}


	/**
	 * Gets the JCA context.
	 *
	 * @return The JCA context.
	 */
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public byte[] decrypt(final JWEHeader header,
			      final Base64URL encryptedKey,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag,
			      final byte[] aad)
		throws JOSEException {

		// This stub never checks critical "crit" header parameters; the library throws on one it
		// neither handles nor defers.
		JWEAlgorithm alg = header.getAlgorithm();
		if (! JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
			throw new JOSEException("Unsupported JWE algorithm: " + alg);
		}
		JWK epk = header.getEphemeralPublicKey();
		if (! (epk instanceof ECKey)) {
			throw new JOSEException("Missing or invalid ephemeral public EC key \"epk\" JWE header parameter");
		}
		ECKey ephemeral = (ECKey) epk;
		if (! curve.equals(ephemeral.getCurve()) || ! ephemeral.isPointOnCurve()) {
			throw new JOSEException("Invalid ephemeral public EC key: Point(s) not on the expected curve");
		}

		byte[] z = JCAHelper.ecdh(privateKey, ephemeral.toECPublicKey(), jcaContext.getProvider());

		SecretKey cek;
		if (JWEAlgorithm.ECDH_ES.equals(alg)) {
			if (encryptedKey != null) {
				throw new JOSEException("Unexpected present JWE encrypted key");
			}
			cek = JCAHelper.concatKDF(z, header.getEncryptionMethod().cekBitLength(),
				header.getEncryptionMethod().getName(), header.getAgreementPartyUInfo(), header.getAgreementPartyVInfo());
		} else {
			if (encryptedKey == null) {
				throw new JOSEException("Missing JWE encrypted key");
			}
			SecretKey kek = JCAHelper.concatKDF(z, JCAHelper.kwKeyLength(alg.getName()),
				alg.getName(), header.getAgreementPartyUInfo(), header.getAgreementPartyVInfo());
			cek = JCAHelper.aesUnwrap(encryptedKey.decode(), kek);
		}
		return JCAHelper.decrypt(header, aad, iv, cipherText, authTag, cek);
	}
}
