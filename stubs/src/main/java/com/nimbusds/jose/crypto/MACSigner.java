/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * HMAC signer for HS256, HS384 and HS512 (RFC 7518, section 3.2), handed
 * to {@link Mac}. A secret must be at least as long as the hash output
 * of the algorithm.
 */
public class MACSigner implements JWSSigner {


	/**
	 * The secret.
	 */
	private final byte[] secret;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new MAC signer.
	 *
	 * @param secret The secret, at least 256 bits. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the secret is too short.
	 */
	public MACSigner(final byte[] secret)
		throws JOSEException {

		if (secret == null || secret.length * 8 < 256) {
			// A short secret gives a plain JOSEException here; the library throws its subclass
			// KeyLengthException, so code that catches that type won't see it.
			throw new JOSEException("The secret length must be at least 256 bits");
		}
		this.secret = secret.clone();
	}


	/**
	 * Creates a new MAC signer.
	 *
	 * @param secret The secret as a UTF-8 string. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the secret is too short.
	 */
	public MACSigner(final String secret)
		throws JOSEException {

		this(secret.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Creates a new MAC signer.
	 *
	 * @param secretKey The secret key. Must not be {@code null}.
	 *
	 * @throws JOSEException If the secret is too short.
	 */
	public MACSigner(final SecretKey secretKey)
		throws JOSEException {

		this(secretKey.getEncoded());
	}


	/**
	 * Creates a new MAC signer.
	 *
	 * @param jwk The secret as an octet sequence JWK. Must not be
	 *            {@code null}.
	 *
	 * @throws JOSEException If the secret is too short.
	 */
	public MACSigner(final OctetSequenceKey jwk)
		throws JOSEException {

		this(jwk.toByteArray());
	}


	/**
	 * Returns the minimum secret length for the specified HMAC algorithm.
	 *
	 * @param hmacAlg The HMAC JWS algorithm. Must not be {@code null}.
	 *
	 * @return The minimum secret length, in bits.
	 *
	 * @throws JOSEException If the algorithm isn't an HMAC one.
	 */
	public static int getMinRequiredSecretLength(final JWSAlgorithm hmacAlg)
		throws JOSEException {

		if (JWSAlgorithm.HS256.equals(hmacAlg)) {
			return 256;
		} else if (JWSAlgorithm.HS384.equals(hmacAlg)) {
			return 384;
		} else if (JWSAlgorithm.HS512.equals(hmacAlg)) {
			return 512;
		}
		throw new JOSEException("Unsupported HMAC algorithm: " + hmacAlg);
	}


	/**
	 * Returns the JCA name of the specified HMAC algorithm.
	 */
	static String jcaName(final JWSAlgorithm alg)
		throws JOSEException {

		return "HmacSHA" + getMinRequiredSecretLength(alg);
	}


	/**
	 * Computes an HMAC.
	 */
	static byte[] hmac(final JWSAlgorithm alg, final byte[] secret, final byte[] input, final java.security.Provider provider)
		throws JOSEException {

		try {
			String jcaName = jcaName(alg);
			Mac mac = JCAHelper.mac(jcaName, provider);
			mac.init(new SecretKeySpec(secret, jcaName));
			return mac.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("HMAC exception: " + e.getMessage(), e);
		}
	}


	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		Set<JWSAlgorithm> algs = new LinkedHashSet<>();
		for (JWSAlgorithm alg: JWSAlgorithm.Family.HMAC_SHA) {
			try {
				if (secret.length * 8 >= getMinRequiredSecretLength(alg)) {
					algs.add(alg);
				}
			} catch (JOSEException e) {
				// not an HMAC algorithm
			}
		}
		return algs;
	}


	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {

		if (secret.length * 8 < getMinRequiredSecretLength(header.getAlgorithm())) {
			throw new JOSEException("The secret length for " + header.getAlgorithm() + " must be at least "
				+ getMinRequiredSecretLength(header.getAlgorithm()) + " bits");
		}
		return Base64URL.encode(hmac(header.getAlgorithm(), secret, signingInput, jcaContext.getProvider()));
	}
}
