package com.nimbusds.openid.connect.provider.jwkset.gen;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.KeyUse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.security.auth.x500.X500Principal;

import net.jcip.annotations.ThreadSafe;


/**
 * Self-signed X.509 v3 certificate (RFC 5280) for a generated key pair,
 * DER-encoded here and signed with the JCA.
 */
@ThreadSafe
final class SelfSignedCertificate {


	/**
	 * The secure random generator for the serial numbers.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The key usage extension OID, 2.5.29.15.
	 */
	private static final String KEY_USAGE_OID = "2.5.29.15";


	/**
	 * Creates a self-signed X.509 v3 certificate.
	 *
	 * @param keyPair   The key pair, RSA, EC (P-256, P-384, P-521) or
	 *                  Ed25519. Must not be {@code null}.
	 * @param ecCurve   The EC curve, {@code null} if not an EC key.
	 * @param use       The key use, determines the key usage extension.
	 *                  Must not be {@code null}.
	 * @param subject   The subject and issuer. Must not be {@code null}.
	 * @param notBefore The not-before time. Must not be {@code null}.
	 * @param notAfter  The not-after time. Must not be {@code null}.
	 *
	 * @return The certificate.
	 *
	 * @throws JOSEException If the key type is not supported or signing
	 *                       failed.
	 */
	static X509Certificate create(final KeyPair keyPair,
				      final Curve ecCurve,
				      final KeyUse use,
				      final X500Principal subject,
				      final Instant notBefore,
				      final Instant notAfter)
		throws JOSEException {

		// Each supported key type sets a JCA signature name and the matching signature algorithm
		// OID; both must name the same algorithm, or the parsed certificate won't verify.
		String jcaAlg;
		String sigAlgOID;
		boolean sigAlgNullParams = false;

		String keyAlg = keyPair.getPublic().getAlgorithm();

		if ("RSA".equals(keyAlg)) {
			jcaAlg = "SHA256withRSA";
			sigAlgOID = "1.2.840.113549.1.1.11";
			// The RSA AlgorithmIdentifier carries an explicit NULL parameter. The ECDSA and
			// Ed25519 identifiers below omit parameters.
			sigAlgNullParams = true;
		} else if ("EC".equals(keyAlg) && Curve.P_256.equals(ecCurve)) {
			jcaAlg = "SHA256withECDSA";
			sigAlgOID = "1.2.840.10045.4.3.2";
		} else if ("EC".equals(keyAlg) && Curve.P_384.equals(ecCurve)) {
			jcaAlg = "SHA384withECDSA";
			sigAlgOID = "1.2.840.10045.4.3.3";
		} else if ("EC".equals(keyAlg) && Curve.P_521.equals(ecCurve)) {
			jcaAlg = "SHA512withECDSA";
			sigAlgOID = "1.2.840.10045.4.3.4";
		} else if ("EdDSA".equals(keyAlg) || "Ed25519".equals(keyAlg)) {
			jcaAlg = "Ed25519";
			sigAlgOID = "1.3.101.112";
		} else {
			// The curve is added to the message only when one is given.
			throw new JOSEException("Unsupported key for a self-signed X.509 certificate: " + keyAlg + (ecCurve != null ? " " + ecCurve : ""));
		}

		// The same identifier goes into the to-be-signed part and into the outer certificate,
		// because RFC 5280 requires the two to match.
		byte[] sigAlgID = sigAlgNullParams ?
			sequence(oid(sigAlgOID), tlv(0x05)) :
			sequence(oid(sigAlgOID));

		// 16 random bytes make a serial of up to 128 bits. integer() may add a leading zero byte,
		// giving 17 content octets, which is still within the 20-octet limit of RFC 5280.
		byte[] serial = new byte[16];
		SECURE_RANDOM.nextBytes(serial);

		// The same encoded name is used as issuer and subject, which is what makes the certificate
		// self-signed.
		byte[] name = subject.getEncoded();

		// The field order is fixed by the TBSCertificate structure: version, serial, signature,
		// issuer, validity, subject, key, extensions. Reordering the fields breaks parsing.
		byte[] tbs = sequence(
			tlv(0xA0, integer(BigInteger.valueOf(2))), // v3
			integer(new BigInteger(1, serial)),
			sigAlgID,
			name,
			sequence(time(notBefore), time(notAfter)),
			name,
			keyPair.getPublic().getEncoded(), // SubjectPublicKeyInfo
			tlv(0xA3, sequence(keyUsageExtension(keyAlg, use)))
		);

		byte[] signature;
		try {
			Signature signer = Signature.getInstance(jcaAlg);
			signer.initSign(keyPair.getPrivate());
			signer.update(tbs);
			signature = signer.sign();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't sign the X.509 certificate: " + e.getMessage(), e);
		}

		// The signature octets fill whole bytes, so the BIT STRING has 0 unused bits.
		byte[] der = sequence(tbs, sigAlgID, bitString(0, signature));

		// Parsing the DER back checks the encoding and gives a standard X509Certificate object.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't create the X.509 certificate: " + e.getMessage(), e);
		}
	}


	/**
	 * Encodes the critical key usage extension: digital signature for a
	 * signing key, key encipherment for an RSA encryption key, key
	 * agreement for an EC encryption key.
	 */
	private static byte[] keyUsageExtension(final String keyAlg, final KeyUse use) {

		int bit;
		// Key usage bit numbers: 0 is digitalSignature, 2 is keyEncipherment, 4 is keyAgreement.
		// Any use other than encryption, including null, counts as signing.
		if (KeyUse.ENCRYPTION.equals(use)) {
			bit = "RSA".equals(keyAlg) ? 2 : 4;
		} else {
			bit = 0;
		}

		// DER counts the trailing zero bits as unused. For example, bit 2 gives the byte 0x80 >> 2
		// = 0x20 with 7 - 2 = 5 unused bits.
		byte[] keyUsage = bitString(7 - bit, new byte[]{(byte) (0x80 >> bit)});

		// The extnValue is the key usage BIT STRING wrapped in an OCTET STRING. DER encodes
		// BOOLEAN TRUE as 0xFF.
		return sequence(
			oid(KEY_USAGE_OID),
			tlv(0x01, (byte) 0xFF), // critical
			tlv(0x04, keyUsage)
		);
	}


	/**
	 * Encodes a time, UTCTime up to 2049, GeneralizedTime after.
	 */
	private static byte[] time(final Instant instant) {

		ZonedDateTime utc = instant.atZone(ZoneOffset.UTC);

		// RFC 5280 wants UTCTime, with a two-digit year, for years 1950 to 2049, and
		// GeneralizedTime outside that range. Both forms end in Z for UTC.
		if (utc.getYear() >= 1950 && utc.getYear() < 2050) {
			String s = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").format(utc);
			return tlv(0x17, s.getBytes(StandardCharsets.US_ASCII));
		}

		String s = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").format(utc);
		return tlv(0x18, s.getBytes(StandardCharsets.US_ASCII));
	}


	private static byte[] integer(final BigInteger value) {
		// toByteArray gives the minimal two's complement form. This keeps a leading zero byte for
		// a positive value whose high bit is set, as a DER INTEGER needs.
		return tlv(0x02, value.toByteArray());
	}


	private static byte[] bitString(final int unusedBits, final byte[] bits) {

		byte[] content = new byte[bits.length + 1];
		// The first content octet of a BIT STRING is the count of unused bits in the last byte.
		content[0] = (byte) unusedBits;
		System.arraycopy(bits, 0, content, 1, bits.length);
		return tlv(0x03, content);
	}


	private static byte[] oid(final String dotted) {

		String[] parts = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one octet, first * 40 + second. For example, 2.5 gives 85. This
		// encoding holds only while the sum stays below 128.
		out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));

		for (int i = 2; i < parts.length; i++) {
			long value = Long.parseLong(parts[i]);
			int groups = 1;
			// Counts the 7-bit groups. Each group except the last is written with the high
			// continuation bit set. For example, 113549 becomes 0x86 0xF7 0x0D.
			while ((value >> (7 * groups)) != 0) {
				groups++;
			}
			for (int g = groups - 1; g >= 0; g--) {
				int b = (int) ((value >> (7 * g)) & 0x7F);
				out.write(g > 0 ? b | 0x80 : b);
			}
		}

		return tlv(0x06, out.toByteArray());
	}


	private static byte[] sequence(final byte[]... elements) {
		return tlv(0x30, elements);
	}


	private static byte[] tlv(final int tag, final byte[]... contents) {

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] c: contents) {
			content.writeBytes(c);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);

		int length = content.size();
		// Short form for lengths below 128. The long form is 0x80 | n followed by n big-endian
		// length bytes.
		if (length < 0x80) {
			out.write(length);
		} else {
			byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
			// Drops the sign byte that toByteArray adds. For example, length 200 gives {0x00,
			// 0xC8}, written as 0x81 0xC8, and length 300 is written as 0x82 0x01 0x2C.
			int offset = lengthBytes[0] == 0 ? 1 : 0;
			out.write(0x80 | (lengthBytes.length - offset));
			out.write(lengthBytes, offset, lengthBytes.length - offset);
		}

		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}


	private static byte[] tlv(final int tag, final byte value) {
		return tlv(tag, new byte[]{value});
	}


	private static byte[] tlv(final int tag) {
		// An empty content gives a zero-length TLV. With tag 0x05 this is the ASN.1 NULL 05 00.
		return tlv(tag, new byte[0]);
	}


	/**
	 * Prevents instantiation.
	 */
	private SelfSignedCertificate() {}
}
