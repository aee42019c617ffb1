/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.openid.connect.sdk.id;


import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.nimbusds.oauth2.sdk.id.Subject;


/**
 * Pair-wise subject codec (OpenID Connect Core 1.0, section 8.1) that
 * encrypts the sector identifier and the local subject with AES-SIV
 * (RFC 5297), deterministic authenticated encryption, so that the subject
 * can be decoded again. The pair-wise subject is the base64url encoding of
 * the synthetic IV followed by the cipher text of
 * {@code sector_id|local_subject}, the local subject optionally padded
 * with zero octets to a minimum length to hide its length.
 */
public class SIVAESBasedPairwiseSubjectCodec {


	/**
	 * The AES key, 256, 384 or 512 bits: the first half for S2V (CMAC),
	 * the second half for CTR encryption.
	 */
	private final byte[] key;


	/**
	 * Pad the local subject to this length, -1 for no padding.
	 */
	private final int padSubjectToLength;


	/**
	 * Creates a new codec.
	 *
	 * @param aesKey             The AES key, 256, 384 or 512 bits.
	 *                           Must not be {@code null}.
	 * @param padSubjectToLength Pad the local subject to this length
	 *                           before encryption, -1 or zero for none.
	 */
	public SIVAESBasedPairwiseSubjectCodec(final SecretKey aesKey, final int padSubjectToLength) {

		byte[] k = aesKey.getEncoded();
		if (k == null || (k.length != 32 && k.length != 48 && k.length != 64)) {
			throw new IllegalArgumentException("The AES-SIV key must be 256, 384 or 512 bits long");
		}
		this.key = k;
		this.padSubjectToLength = padSubjectToLength;
	}


	/**
	 * Creates a new codec without subject padding.
	 *
	 * @param aesKey The AES key, 256, 384 or 512 bits. Must not be
	 *               {@code null}.
	 */
	public SIVAESBasedPairwiseSubjectCodec(final SecretKey aesKey) {

		this(aesKey, -1);
	}


	/**
	 * Encodes a local subject into a pair-wise subject for a sector.
	 *
	 * @param sectorID     The sector identifier. Must not be
	 *                     {@code null}.
	 * @param localSubject The local subject. Must not be {@code null}.
	 *
	 * @return The pair-wise subject.
	 */
	public Subject encode(final SectorID sectorID, final Subject localSubject) {

		byte[] sector = sectorID.getValue().getBytes(StandardCharsets.UTF_8);
		byte[] sub = localSubject.getValue().getBytes(StandardCharsets.UTF_8);
		int subLength = Math.max(sub.length, padSubjectToLength);

		byte[] plainText = new byte[sector.length + 1 + subLength];
		System.arraycopy(sector, 0, plainText, 0, sector.length);
		plainText[sector.length] = '|';
		System.arraycopy(sub, 0, plainText, sector.length + 1, sub.length);

		try {
			byte[] out = AESSIV.encrypt(key, plainText);
			return new Subject(Base64.getUrlEncoder().withoutPadding().encodeToString(out));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES-SIV encryption failed: " + e.getMessage(), e);
		}
	}


	/**
	 * Decodes a pair-wise subject.
	 *
	 * @param pairwiseSubject The pair-wise subject. Must not be
	 *                        {@code null}.
	 *
	 * @return The sector identifier and the local subject.
	 *
	 * @throws InvalidPairwiseSubjectException If decoding failed.
	 */
	public Map.Entry<SectorID, Subject> decode(final Subject pairwiseSubject)
		throws InvalidPairwiseSubjectException {

		byte[] in;
		try {
			in = Base64.getUrlDecoder().decode(pairwiseSubject.getValue());
		} catch (IllegalArgumentException e) {
			throw new InvalidPairwiseSubjectException("Invalid pairwise subject: Bad base64url encoding", e);
		}

		byte[] plainText;
		try {
			plainText = AESSIV.decrypt(key, in);
		} catch (GeneralSecurityException e) {
			throw new InvalidPairwiseSubjectException("Invalid pairwise subject: " + e.getMessage(), e);
		}

		int sep = -1;
		for (int i = 0; i < plainText.length; i++) {
			if (plainText[i] == '|') {
				sep = i;
				break;
			}
		}
		int end = plainText.length;
		while (end > sep + 1 && plainText[end - 1] == 0) {
			end--;
		}
		if (sep < 1 || end == sep + 1) {
			throw new InvalidPairwiseSubjectException("Invalid pairwise subject: Bad plain text", null);
		}

		String sector = new String(plainText, 0, sep, StandardCharsets.UTF_8);
		String sub = new String(plainText, sep + 1, end - sep - 1, StandardCharsets.UTF_8);
		return new AbstractMap.SimpleImmutableEntry<>(new SectorID(sector), new Subject(sub));
	}


	/**
	 * AES-SIV (RFC 5297) without associated data, using the JDK AES.
	 */
	static final class AESSIV {


		/**
		 * The AES block size.
		 */
		private static final int BLOCK = 16;


		private AESSIV() { }


		/**
		 * Encrypts: returns the synthetic IV followed by the cipher text.
		 *
		 * @param key       The double length key.
		 * @param plainText The plain text.
		 * @param ad        The associated data strings, none or more.
		 *
		 * @return V || C.
		 *
		 * @throws GeneralSecurityException On a JCA failure.
		 */
		static byte[] encrypt(final byte[] key, final byte[] plainText, final byte[] ... ad)
			throws GeneralSecurityException {

			byte[] k1 = Arrays.copyOfRange(key, 0, key.length / 2);
			byte[] k2 = Arrays.copyOfRange(key, key.length / 2, key.length);

			byte[] v = s2v(k1, plainText, ad);
			byte[] c = ctr(k2, v, plainText);

			byte[] out = new byte[BLOCK + c.length];
			System.arraycopy(v, 0, out, 0, BLOCK);
			System.arraycopy(c, 0, out, BLOCK, c.length);
			return out;
		}


		/**
		 * Decrypts V || C, checking the synthetic IV.
		 *
		 * @param key The double length key.
		 * @param in  V || C.
		 * @param ad  The associated data strings, none or more.
		 *
		 * @return The plain text.
		 *
		 * @throws GeneralSecurityException If the input is too short,
		 *                                  the IV doesn't match or on a
		 *                                  JCA failure.
		 */
		static byte[] decrypt(final byte[] key, final byte[] in, final byte[] ... ad)
			throws GeneralSecurityException {

			if (in.length < BLOCK) {
				throw new GeneralSecurityException("Input too short");
			}

			byte[] k1 = Arrays.copyOfRange(key, 0, key.length / 2);
			byte[] k2 = Arrays.copyOfRange(key, key.length / 2, key.length);

			byte[] v = Arrays.copyOfRange(in, 0, BLOCK);
			byte[] c = Arrays.copyOfRange(in, BLOCK, in.length);
			byte[] p = ctr(k2, v, c);

			if (! MessageDigest.isEqual(v, s2v(k1, p, ad))) {
				throw new GeneralSecurityException("AES-SIV authentication failed");
			}
			return p;
		}


		/**
		 * AES-CTR with the IV Q: V with bits 31 and 63 cleared.
		 */
		private static byte[] ctr(final byte[] k2, final byte[] v, final byte[] in)
			throws GeneralSecurityException {

			byte[] q = v.clone();
			q[8] &= (byte) 0x7f;
			q[12] &= (byte) 0x7f;

			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k2, "AES"), new IvParameterSpec(q));
			return cipher.doFinal(in);
		}


		/**
		 * S2V: the synthetic IV over the associated data and the plain
		 * text.
		 */
		private static byte[] s2v(final byte[] k1, final byte[] plainText, final byte[][] ad)
			throws GeneralSecurityException {

			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "AES"));

			byte[] d = cmac(aes, new byte[BLOCK]);
			for (byte[] s: ad) {
				d = xor(dbl(d), cmac(aes, s));
			}

			byte[] t;
			if (plainText.length >= BLOCK) {
				t = plainText.clone();
				int off = t.length - BLOCK;
				for (int i = 0; i < BLOCK; i++) {
					t[off + i] ^= d[i];
				}
			} else {
				byte[] padded = new byte[BLOCK];
				System.arraycopy(plainText, 0, padded, 0, plainText.length);
				padded[plainText.length] = (byte) 0x80;
				t = xor(dbl(d), padded);
			}
			return cmac(aes, t);
		}


		/**
		 * AES-CMAC (RFC 4493).
		 */
		private static byte[] cmac(final Cipher aes, final byte[] m)
			throws GeneralSecurityException {

			byte[] l = aes.doFinal(new byte[BLOCK]);
			byte[] subKey1 = dbl(l);
			byte[] subKey2 = dbl(subKey1);

			int n = (m.length + BLOCK - 1) / BLOCK;
			boolean complete;
			if (n == 0) {
				n = 1;
				complete = false;
			} else {
				complete = m.length % BLOCK == 0;
			}

			byte[] last = new byte[BLOCK];
			int lastOff = (n - 1) * BLOCK;
			if (complete) {
				for (int i = 0; i < BLOCK; i++) {
					last[i] = (byte) (m[lastOff + i] ^ subKey1[i]);
				}
			} else {
				int rem = m.length - lastOff;
				System.arraycopy(m, lastOff, last, 0, rem);
				last[rem] = (byte) 0x80;
				for (int i = 0; i < BLOCK; i++) {
					last[i] ^= subKey2[i];
				}
			}

			byte[] x = new byte[BLOCK];
			for (int b = 0; b < n - 1; b++) {
				for (int i = 0; i < BLOCK; i++) {
					x[i] ^= m[b * BLOCK + i];
				}
				x = aes.doFinal(x);
			}
			return aes.doFinal(xor(x, last));
		}


		/**
		 * Doubling in GF(2^128).
		 */
		private static byte[] dbl(final byte[] in) {

			byte[] out = new byte[BLOCK];
			for (int i = 0; i < BLOCK; i++) {
				int next = i + 1 < BLOCK ? (in[i + 1] & 0xff) >>> 7 : 0;
				out[i] = (byte) ((in[i] << 1) | next);
			}
			if ((in[0] & 0x80) != 0) {
				out[BLOCK - 1] ^= (byte) 0x87;
			}
			return out;
		}


		/**
		 * XOR of two blocks.
		 */
		private static byte[] xor(final byte[] a, final byte[] b) {

			byte[] out = new byte[BLOCK];
			for (int i = 0; i < BLOCK; i++) {
				out[i] = (byte) (a[i] ^ b[i]);
			}
			return out;
		}
	}
}
