/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * Elliptic Curve Diffie-Hellman encrypter: ECDH-ES and ECDH-ES+A128KW,
 * +A192KW, +A256KW with the Concat KDF (RFC 7518, section 4.6), handed to
 * the JDK's ECDH {@link javax.crypto.KeyAgreement}.
 */
public class ECDHEncrypter implements JWEEncrypter {


	/**
	 * The public EC key of the recipient.
	 */
	private final ECPublicKey publicKey;


	/**
	 * The curve.
	 */
	private final Curve curve;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new ECDH encrypter.
	 *
	 * @param publicKey The public EC key of the recipient. Must not be
	 *                  {@code null}.
	 *
	 * @throws JOSEException If the curve isn't supported.
	 */
	public ECDHEncrypter(final ECPublicKey publicKey)
		throws JOSEException {

		this.publicKey = publicKey;
		// Any curve with a known parameter spec passes here; the library's ECDHEncrypter accepts
		// only P-256, P-384 and P-521.
		this.curve = Curve.forECParameterSpec(publicKey.getParams());
		if (curve == null) {
			throw new JOSEException("Unsupported elliptic curve");
		}
	}


	/**
	 * Creates a new ECDH encrypter.
	 *
	 * @param ecJWK The EC JWK of the recipient. Must not be {@code null}.
	 *
	 * @throws JOSEException If the key couldn't be extracted.
	 */
	public ECDHEncrypter(final ECKey ecJWK)
		throws JOSEException {

		this(ecJWK.toECPublicKey());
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
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException {

		JWEAlgorithm alg = header.getAlgorithm();
		if (! JWEAlgorithm.Family.ECDH_ES.contains(alg)) {
			throw new JOSEException("Unsupported JWE algorithm: " + alg);
		}

		KeyPair ephemeral;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(publicKey.getParams(), jcaContext.getSecureRandom());
			ephemeral = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate ephemeral EC key pair: " + e.getMessage(), e);
		}

		JWEHeader updated = JCAHelper.fix(new JWEHeader.Builder(header)
			.ephemeralPublicKey(new ECKey.Builder(curve, (ECPublicKey) ephemeral.getPublic()).build())
			.build());
		byte[] updatedAAD = JCAHelper.updatedAAD(header, updated, aad);

		byte[] z = JCAHelper.ecdh(ephemeral.getPrivate(), publicKey, jcaContext.getProvider());

		if (JWEAlgorithm.ECDH_ES.equals(alg)) {
			SecretKey cek = JCAHelper.concatKDF(z, updated.getEncryptionMethod().cekBitLength(),
				updated.getEncryptionMethod().getName(), updated.getAgreementPartyUInfo(), updated.getAgreementPartyVInfo());
			return JCAHelper.encrypt(updated, clearText, updatedAAD, cek, null, jcaContext.getSecureRandom());
		}

		SecretKey kek = JCAHelper.concatKDF(z, JCAHelper.kwKeyLength(alg.getName()),
			alg.getName(), updated.getAgreementPartyUInfo(), updated.getAgreementPartyVInfo());
		SecretKey cek = JCAHelper.generateCEK(updated.getEncryptionMethod(), jcaContext.getSecureRandom());
		return JCAHelper.encrypt(updated, clearText, updatedAAD, cek,
			Base64URL.encode(JCAHelper.aesWrap(cek, kek)), jcaContext.getSecureRandom());
	}
}
