/* Stand-in helper for the maker's library crypto classes: JCA look-ups and the JWE building blocks of RFC 7518. */
package com.nimbusds.jose.crypto;


import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;


/**
 * JCA look-ups with an optional provider, and the JWE content encryption
 * (AES GCM, AES CBC with HMAC SHA-2), key wrapping (AES KW, AES GCM KW)
 * and Concat KDF of RFC 7518, handed to {@code javax.crypto}.
 */
final class JCAHelper {


	static Signature signature(final String alg, final Provider provider)
		throws GeneralSecurityException {
		return provider != null ? Signature.getInstance(alg, provider) : Signature.getInstance(alg);
	}


	static Cipher cipher(final String alg, final Provider provider)
		throws GeneralSecurityException {
		return provider != null ? Cipher.getInstance(alg, provider) : Cipher.getInstance(alg);
	}


	static Mac mac(final String alg, final Provider provider)
		throws GeneralSecurityException {
		return provider != null ? Mac.getInstance(alg, provider) : Mac.getInstance(alg);
	}


	static KeyAgreement keyAgreement(final String alg, final Provider provider)
		throws GeneralSecurityException {
		return provider != null ? KeyAgreement.getInstance(alg, provider) : KeyAgreement.getInstance(alg);
	}


	/**
	 * Returns the ASCII bytes of the Base64URL-encoded header, the AAD of
	 * a compact JWE.
	 */
	static byte[] aad(final JWEHeader header) {
		return header.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII);
	}


	/**
	 * Fixes the Base64URL form of an updated header and recomputes the
	 * AAD if it was the one of the original header.
	 */
	static JWEHeader fix(final JWEHeader updated) {
		return new JWEHeader.Builder(updated).parsedBase64URL(Base64URL.encode(updated.toString())).build();
	}


	static byte[] updatedAAD(final JWEHeader original, final JWEHeader updated, final byte[] aad) {
		return Arrays.equals(aad, aad(original)) ? aad(updated) : aad;
	}


	/**
	 * Generates a random content encryption key for the method.
	 */
	static SecretKey generateCEK(final EncryptionMethod enc, final SecureRandom random)
		throws JOSEException {

		// Only the AES GCM and AES CBC HMAC SHA-2 families pass this check, so any other method,
		// XC20P included, is rejected. The library's content crypto provider also generates keys
		// for XC20P.
		if (enc.cekBitLength() == 0 || ! isSupported(enc)) {
			throw new JOSEException("Unsupported encryption method: " + enc);
		}
		byte[] bytes = new byte[enc.cekBitLength() / 8];
		random.nextBytes(bytes);
		return new SecretKeySpec(bytes, "AES");
	}


	static boolean isSupported(final EncryptionMethod enc) {
		return EncryptionMethod.Family.AES_GCM.contains(enc) || EncryptionMethod.Family.AES_CBC_HMAC_SHA.contains(enc);
	}


	/**
	 * Encrypts the clear text with the CEK (RFC 7518, section 5).
	 */
	static JWECryptoParts encrypt(final JWEHeader header,
				      final byte[] clearText,
				      final byte[] aad,
				      final SecretKey cek,
				      final Base64URL encryptedKey,
				      final SecureRandom random)
		throws JOSEException {

		EncryptionMethod enc = header.getEncryptionMethod();
		byte[] key = cek.getEncoded();
		if (key == null || key.length * 8 != enc.cekBitLength()) {
			throw new JOSEException("The content encryption key length must be " + enc.cekBitLength() + " bits for " + enc);
		}
		try {
			if (EncryptionMethod.Family.AES_GCM.contains(enc)) {
				byte[] iv = new byte[12];
				random.nextBytes(iv);
				// The cipher comes from the platform default, and the provider in the caller's JCA
				// context is never consulted. The library instead takes the content encryption
				// provider from that context. The CBC branch and its HMAC are looked up the same
				// way.
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
				cipher.updateAAD(aad);
				byte[] out = cipher.doFinal(clearText);
				int tagPos = out.length - 16;
				return new JWECryptoParts(header, encryptedKey, Base64URL.encode(iv),
					Base64URL.encode(ByteUtils.subArray(out, 0, tagPos)),
					Base64URL.encode(ByteUtils.subArray(out, tagPos, 16)));
			} else if (EncryptionMethod.Family.AES_CBC_HMAC_SHA.contains(enc)) {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				int half = key.length / 2;
				byte[] macKey = ByteUtils.subArray(key, 0, half);
				byte[] encKey = ByteUtils.subArray(key, half, half);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv));
				byte[] cipherText = cipher.doFinal(clearText);
				byte[] tag = cbcHmacTag(enc, macKey, aad, iv, cipherText);
				return new JWECryptoParts(header, encryptedKey, Base64URL.encode(iv),
					Base64URL.encode(cipherText), Base64URL.encode(tag));
			}
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't encrypt: " + e.getMessage(), e);
		}
		throw new JOSEException("Unsupported encryption method: " + enc);
	}


	/**
	 * Decrypts the cipher text with the CEK (RFC 7518, section 5).
	 */
	static byte[] decrypt(final JWEHeader header,
			      final byte[] aad,
			      final Base64URL iv,
			      final Base64URL cipherText,
			      final Base64URL authTag,
			      final SecretKey cek)
		throws JOSEException {

		EncryptionMethod enc = header.getEncryptionMethod();
		byte[] key = cek.getEncoded();
		if (key == null || key.length * 8 != enc.cekBitLength()) {
			throw new JOSEException("The content encryption key length must be " + enc.cekBitLength() + " bits for " + enc);
		}
		if (iv == null || authTag == null) {
			throw new JOSEException("Missing initialization vector or authentication tag");
		}
		try {
			if (EncryptionMethod.Family.AES_GCM.contains(enc)) {
				// Decryption also ignores any provider set on the JCA context and always uses the
				// platform default for AES GCM and AES CBC, unlike the library.
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv.decode()));
				cipher.updateAAD(aad);
				return cipher.doFinal(ByteUtils.concat(cipherText.decode(), authTag.decode()));
			} else if (EncryptionMethod.Family.AES_CBC_HMAC_SHA.contains(enc)) {
				int half = key.length / 2;
				byte[] macKey = ByteUtils.subArray(key, 0, half);
				byte[] encKey = ByteUtils.subArray(key, half, half);
				byte[] expectedTag = cbcHmacTag(enc, macKey, aad, iv.decode(), cipherText.decode());
				if (! MessageDigest.isEqual(expectedTag, authTag.decode())) {
					throw new JOSEException("MAC check failed");
				}
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey, "AES"), new IvParameterSpec(iv.decode()));
				return cipher.doFinal(cipherText.decode());
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new JOSEException("Couldn't decrypt: " + e.getMessage(), e);
		}
		throw new JOSEException("Unsupported encryption method: " + enc);
	}


	private static byte[] cbcHmacTag(final EncryptionMethod enc, final byte[] macKey, final byte[] aad,
					 final byte[] iv, final byte[] cipherText)
		throws GeneralSecurityException {

		String hmacAlg = "HmacSHA" + enc.cekBitLength();
		Mac mac = Mac.getInstance(hmacAlg);
		mac.init(new SecretKeySpec(macKey, hmacAlg));
		mac.update(aad);
		mac.update(iv);
		mac.update(cipherText);
		mac.update(ByteBuffer.allocate(8).putLong((long) aad.length * 8).array());
		return ByteUtils.subArray(mac.doFinal(), 0, macKey.length);
	}


	/**
	 * Wraps the CEK with AES key wrap (RFC 3394).
	 */
	static byte[] aesWrap(final SecretKey cek, final SecretKey kek)
		throws JOSEException {

		try {
			// AES key wrap and unwrap here always use the default "AESWrap" cipher, with no
			// provider argument. The library's AES KW helpers can be handed a key encryption
			// provider.
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(kek.getEncoded(), "AES"));
			return cipher.wrap(new SecretKeySpec(cek.getEncoded(), "AES"));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't wrap AES key: " + e.getMessage(), e);
		}
	}


	/**
	 * Unwraps the CEK with AES key wrap (RFC 3394).
	 */
	static SecretKey aesUnwrap(final byte[] encryptedCEK, final SecretKey kek)
		throws JOSEException {

		try {
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek.getEncoded(), "AES"));
			return (SecretKey) cipher.unwrap(encryptedCEK, "AES", Cipher.SECRET_KEY);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't unwrap AES key: " + e.getMessage(), e);
		}
	}


	/**
	 * Derives a key with the Concat KDF of NIST SP 800-56A, as profiled
	 * by RFC 7518, section 4.6.2.
	 */
	static SecretKey concatKDF(final byte[] z, final int keyLengthBits, final String algID,
				   final Base64URL apu, final Base64URL apv)
		throws JOSEException {

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] otherInfo = ByteUtils.concat(
				lengthPrefixed(algID.getBytes(StandardCharsets.US_ASCII)),
				lengthPrefixed(apu != null ? apu.decode() : new byte[0]),
				lengthPrefixed(apv != null ? apv.decode() : new byte[0]),
				ByteBuffer.allocate(4).putInt(keyLengthBits).array());
			int keyLen = keyLengthBits / 8;
			byte[] out = new byte[0];
			for (int counter = 1; out.length < keyLen; counter++) {
				md.update(ByteBuffer.allocate(4).putInt(counter).array());
				md.update(z);
				md.update(otherInfo);
				out = ByteUtils.concat(out, md.digest());
			}
			return new SecretKeySpec(ByteUtils.subArray(out, 0, keyLen), "AES");
		} catch (GeneralSecurityException e) {
			throw new JOSEException(e.getMessage(), e);
		}
	}


	private static byte[] lengthPrefixed(final byte[] data) {
		return ByteUtils.concat(ByteBuffer.allocate(4).putInt(data.length).array(), data);
	}


	/**
	 * Computes the ECDH shared secret Z.
	 */
	static byte[] ecdh(final PrivateKey privateKey, final PublicKey publicKey, final Provider provider)
		throws JOSEException {

		try {
			KeyAgreement ka = keyAgreement("ECDH", provider);
			ka.init(privateKey);
			ka.doPhase(publicKey, true);
			return ka.generateSecret();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't compute the ECDH shared secret: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the AES key length for an AES KW, AES GCM KW or ECDH-ES+AKW
	 * algorithm name.
	 */
	static int kwKeyLength(final String algName) {
		if (algName.contains("128")) return 128;
		if (algName.contains("192")) return 192;
		if (algName.contains("256")) return 256;
		return 0;
	}


	static SecretKey toAES(final Key key) {
		return new SecretKeySpec(key.getEncoded(), "AES");
	}


	private JCAHelper() {}
}
