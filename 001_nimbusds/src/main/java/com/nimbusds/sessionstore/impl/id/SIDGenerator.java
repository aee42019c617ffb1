package com.nimbusds.sessionstore.impl.id;

import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generator of subject session identifiers (SIDs). A SID is a random
 * 256-bit key with its HMAC-SHA256, as {@code [base64url key].[base64url
 * HMAC]}. The key alone identifies the session within the store (and in
 * the authorisations and events linked to it); the HMAC ensures that only
 * SIDs issued by the store, with the secret key of the tenant, are
 * accepted.
 */
@ThreadSafe
public final class SIDGenerator {


	/**
	 * The byte length of the SID keys.
	 */
	public static final int KEY_BYTE_LENGTH = 32;


	/**
	 * The JCA name of the HMAC algorithm.
	 */
	private static final String HMAC_ALG = "HmacSHA256";


	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Generates a new random SID key.
	 *
	 * @return The SID key.
	 */
	public static Base64URL generateSIDKey() {

		// 32 random bytes, which give 43 base64url characters.
		byte[] keyBytes = new byte[KEY_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(keyBytes);
		return Base64URL.encode(keyBytes);
	}


	/**
	 * Computes the HMAC of the specified SID key.
	 *
	 * @param sidKey  The SID key. Must not be {@code null}.
	 * @param hmacKey The secret HMAC key. Must not be {@code null}.
	 *
	 * @return The HMAC.
	 */
	static byte[] computeHMAC(final Base64URL sidKey, final SecretKey hmacKey) {

		try {
			// Mac instances aren't thread-safe, so each call creates its own; this keeps the class
			// thread-safe without locking.
			Mac mac = Mac.getInstance(HMAC_ALG);
			mac.init(hmacKey);
			// The HMAC covers the decoded key bytes, not their text encoding.
			return mac.doFinal(sidKey.decode());
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException("Couldn't compute SID HMAC: " + e.getMessage(), e);
		}
	}


	/**
	 * Applies an HMAC to the specified SID key to form the SID.
	 *
	 * @param sidKey  The SID key. Must not be {@code null}.
	 * @param hmacKey The secret HMAC key. Must not be {@code null}.
	 *
	 * @return The SID.
	 */
	public static SID applyHMAC(final Base64URL sidKey, final SecretKey hmacKey) {

		return new SID(sidKey + "." + Base64URL.encode(computeHMAC(sidKey, hmacKey)));
	}


	/**
	 * Extracts the key from the specified SID, without checking its HMAC.
	 *
	 * @param sid The SID. Must not be {@code null}.
	 *
	 * @return The SID key.
	 *
	 * @throws IllegalArgumentException If the SID is not of the form
	 *                                  key and HMAC.
	 */
	public static Base64URL extractSIDKey(final SID sid) {

		return IdentifierWithHMAC.parseUnchecked(sid.getValue())[0];
	}


	/**
	 * Checks the HMAC of the specified SID and extracts its key.
	 *
	 * @param sid     The SID. Must not be {@code null}.
	 * @param hmacKey The secret HMAC key. Must not be {@code null}.
	 *
	 * @return The SID key, {@code null} if the SID is malformed or its
	 *         HMAC invalid.
	 */
	public static @Nullable Base64URL validateAndExtractSIDKey(final SID sid, final SecretKey hmacKey) {

		Base64URL[] parts;
		byte[] keyBytes;
		byte[] hmac;
		try {
			// A string without the two parts, or with bad base64url, throws
			// IllegalArgumentException and is treated as an invalid SID.
			parts = IdentifierWithHMAC.parseUnchecked(sid.getValue());
			keyBytes = parts[0].decode();
			hmac = parts[1].decode();
		} catch (IllegalArgumentException e) {
			return null;
		}

		// Only the canonical encoding of a key of the right length
		if (keyBytes.length != KEY_BYTE_LENGTH || ! Base64URL.encode(keyBytes).equals(parts[0])) {
			return null;
		}

		// MessageDigest.isEqual compares the whole arrays without stopping at the first
		// difference, so the time taken doesn't show how many leading bytes matched.
		if (! MessageDigest.isEqual(computeHMAC(parts[0], hmacKey), hmac)) {
			return null;
		}

		return parts[0];
	}


	/**
	 * Prevents instantiation.
	 */
	private SIDGenerator() { }
}
