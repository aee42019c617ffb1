/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.crypto;


import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JCAContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.utils.ConstantTimeUtils;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;


/**
 * HMAC verifier for HS256, HS384 and HS512 (RFC 7518, section 3.2),
 * handed to {@link javax.crypto.Mac}; the HMACs are compared in constant
 * time.
 */
public class MACVerifier implements JWSVerifier {


	/**
	 * The secret.
	 */
	private final byte[] secret;


	/**
	 * The JCA context.
	 */
	private final JCAContext jcaContext = new JCAContext();


	/**
	 * Creates a new MAC verifier.
	 *
	 * @param secret The secret. Must not be {@code null}.
	 *
	 * @throws JOSEException If the secret is empty.
	 */
	public MACVerifier(final byte[] secret)
		throws JOSEException {

		// Only an empty secret is refused here; the library's verifier, like its signer, refuses
		// secrets shorter than 256 bits.
		if (secret == null || secret.length == 0) {
			throw new JOSEException("The secret must not be empty");
		}
		this.secret = secret.clone();
	}


	/**
	 * Creates a new MAC verifier.
	 *
	 * @param secret The secret as a UTF-8 string. Must not be
	 *               {@code null}.
	 *
	 * @throws JOSEException If the secret is empty.
	 */
	public MACVerifier(final String secret)
		throws JOSEException {

		this(secret.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Creates a new MAC verifier.
	 *
	 * @param secretKey The secret key. Must not be {@code null}.
	 *
	 * @throws JOSEException If the secret is empty.
	 */
	public MACVerifier(final SecretKey secretKey)
		throws JOSEException {

		this(secretKey.getEncoded());
	}


	/**
	 * Creates a new MAC verifier.
	 *
	 * @param jwk The secret as an octet sequence JWK. Must not be
	 *            {@code null}.
	 *
	 * @throws JOSEException If the secret is empty.
	 */
	public MACVerifier(final OctetSequenceKey jwk)
		throws JOSEException {

		this(jwk.toByteArray());
	}


	@Override
	public Set<JWSAlgorithm> supportedJWSAlgorithms() {
		return JWSAlgorithm.Family.HMAC_SHA;
	}


	@Override
	public JCAContext getJCAContext() {
		return jcaContext;
	}


	@Override
	public boolean verify(final JWSHeader header, final byte[] signedContent, final Base64URL signature)
		throws JOSEException {

		byte[] expected = MACSigner.hmac(header.getAlgorithm(), secret, signedContent, jcaContext.getProvider());
		try {
			return ConstantTimeUtils.areEqual(expected, signature.decode());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
