package com.nimbusds.openid.connect.provider.sts.ciba;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.utils.ConstantTimeUtils;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ciba.LoginHintToken;
import com.nimbusds.openid.connect.provider.ProviderException;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * {@code login_hint_token} generator and verifier.
 */
public class LoginHintTokenGenerator {
	
	
	/**
	 * The default byte length of the {@code login_hint_token} key.
	 */
	public static final int DEFAULT_BYTE_LENGTH = 8;
	
	
	/**
	 * The secure random generator.
	 */
	protected static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * Loads the OP JWT HMAC key.
	 *
	 * @param opJWKSet The OP JWK set. Must not be {@code null}.
	 *
	 * @return The HMAC key.
	 */
	private static SecretKey loadHMACKey(final JWKSet opJWKSet) {
		
		try {
			return JWKsSpec.OP.HMAC.loadKey(opJWKSet);
		} catch (JOSEException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Computes the truncated {@code login_hint_token} HMAC.
	 *
	 * @param tokenKey The {@code login_hint_token} key. Must not be
	 *                 {@code null}.
	 * @param hmacKey  The HMAC key. Must not be {@code null}.
	 *
	 * @return The truncated binary HMAC.
	 */
	private static byte[] computeHMAC(final byte[] tokenKey, final SecretKey hmacKey) {
		
		Mac hmacComputer;
		
		// Prepare hash
		try {
			hmacComputer = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e.getMessage(), e);
		}
		
		var secretKeySpec = new SecretKeySpec(hmacKey.getEncoded(), "HmacSHA256");
		try {
			hmacComputer.init(secretKeySpec);
		} catch (InvalidKeyException e) {
			throw new ProviderException(e.getMessage(), e);
		}
		
		byte[] hmac256bit = hmacComputer.doFinal(tokenKey);
		// Only the first 8 of the 32 HMAC-SHA256 output bytes are kept, so the token checksum is 8
		// bytes, encoding to 11 Base64URL characters.
		return ArrayUtils.subarray(hmac256bit, 0, DEFAULT_BYTE_LENGTH);
	}
	
	
	/**
	 * Generates a new {@code login_hint_token} with a default length of
	 * 8 bytes of random data with an HMAC checksum.
	 *
	 * @param opJWKSet The OP JWK set, containing the key to HMAC with.
	 *                 Must not be {@code null}.
	 *
	 * @return The {@code login_hint_token} parts.
	 */
	public static LoginHintTokenParts generate(final JWKSet opJWKSet) {
		
		return generate(loadHMACKey(opJWKSet));
	}
	
	
	/**
	 * Generates a new {@code login_hint_token} with a default length of
	 * 8 bytes of random data with an HMAC checksum.
	 *
	 * @param hmacKey The key to HMAC the {@code login_hint_token} key
	 *                with. Must not be {@code null}.
	 *
	 * @return The login_hint_token parts.
	 */
	public static LoginHintTokenParts generate(final SecretKey hmacKey) {
		
		// Keys shorter than 256 bits, i.e. 32 bytes, are rejected before any token is made.
		if (ByteUtils.bitLength(hmacKey.getEncoded()) < 256)
			throw new IllegalArgumentException("Illegal HMAC key");
		
		// Make random part
		byte[] tokenKey = new byte[DEFAULT_BYTE_LENGTH];
		// The 8 random bytes become the store key; the HMAC over them lets a presented token be
		// checked before any store lookup.
		SECURE_RANDOM.nextBytes(tokenKey);
		
		byte[] truncatedHMAC = computeHMAC(tokenKey, hmacKey);
		
		// Prepare final result
		return new LoginHintTokenParts(Base64URL.encode(tokenKey), Base64URL.encode(truncatedHMAC));
	}
	
	
	/**
	 * Verifies a {@code login_hint_token}.
	 *
	 * @param loginHintToken The {@code login_hint_token} to verify. Must
	 *                       not be {@code null}.
	 * @param opJWKSet       The OP JWK set. Must not be {@code null}.
	 *
	 * @return The {@code login_hint_token} key if verification was
	 *         successful.
	 *
	 * @throws ParseException If verification failed.
	 */
	public static Base64URL verify(final LoginHintToken loginHintToken, final JWKSet opJWKSet)
		throws ParseException {
		
		return verify(loginHintToken, loadHMACKey(opJWKSet));
	}
	
	
	/**
	 * Verifies a {@code login_hint_token}.
	 *
	 * @param loginHintToken The {@code login_hint_token} to verify. Must
	 *                       not be {@code null}.
	 * @param hmacKey        The key to HMAC with. Must not be
	 *                       {@code null}.
	 *
	 * @return The {@code login_hint_token} key if verification was
	 *         successful.
	 *
	 * @throws ParseException If verification failed.
	 */
	public static Base64URL verify(final LoginHintToken loginHintToken, final SecretKey hmacKey)
		throws ParseException {
		
		LoginHintTokenParts parts = LoginHintTokenParts.parse(loginHintToken);
		// The HMAC is recomputed from the presented key with the same truncation, so tokens verify
		// only under the key they were generated with.
		byte[] truncatedHMAC = computeHMAC(parts.key().decode(), hmacKey);
		
		// Constant-time comparison keeps the time taken independent of how many leading bytes
		// match.
		if (! ConstantTimeUtils.areEqual(truncatedHMAC, parts.hmac().decode())) {
			throw new ParseException("Invalid HMAC");
		}
		
		return parts.key();
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private LoginHintTokenGenerator() {}
}
