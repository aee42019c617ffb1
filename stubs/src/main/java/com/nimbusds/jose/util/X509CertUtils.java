/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.util;


import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;


/**
 * X.509 certificate utilities, handed to the JDK's
 * {@link CertificateFactory}.
 */
public class X509CertUtils {


	/**
	 * The PEM start marker.
	 */
	private static final String PEM_BEGIN_MARKER = "-----BEGIN CERTIFICATE-----";


	/**
	 * The PEM end marker.
	 */
	private static final String PEM_END_MARKER = "-----END CERTIFICATE-----";


	/**
	 * Parses a DER-encoded X.509 certificate.
	 *
	 * @param derEncodedCert The DER-encoded certificate.
	 *
	 * @return The certificate.
	 *
	 * @throws CertificateException If parsing failed.
	 */
	public static X509Certificate parseWithException(final byte[] derEncodedCert)
		throws CertificateException {

		if (derEncodedCert == null || derEncodedCert.length == 0) {
			throw new CertificateException("Missing certificate");
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate cert = cf.generateCertificate(new ByteArrayInputStream(derEncodedCert));
		if (! (cert instanceof X509Certificate)) {
			throw new CertificateException("Not an X.509 certificate: " + cert.getType());
		}
		return (X509Certificate) cert;
	}


	/**
	 * Parses a PEM-encoded X.509 certificate.
	 *
	 * @param pemEncodedCert The PEM-encoded certificate.
	 *
	 * @return The certificate.
	 *
	 * @throws CertificateException If parsing failed.
	 */
	public static X509Certificate parseWithException(final String pemEncodedCert)
		throws CertificateException {

		if (pemEncodedCert == null || pemEncodedCert.isEmpty()) {
			throw new CertificateException("Missing PEM-encoded certificate");
		}
		int markerStart = pemEncodedCert.indexOf(PEM_BEGIN_MARKER);
		if (markerStart < 0) {
			throw new CertificateException("PEM begin marker not found");
		}
		String buf = pemEncodedCert.substring(markerStart + PEM_BEGIN_MARKER.length());
		int markerEnd = buf.indexOf(PEM_END_MARKER);
		if (markerEnd < 0) {
			throw new CertificateException("PEM end marker not found");
		}
		buf = buf.substring(0, markerEnd).replaceAll("\\s", "");
		byte[] der;
		try {
			der = new Base64(buf).decode();
		} catch (IllegalArgumentException e) {
			throw new CertificateException("Invalid PEM Base64: " + e.getMessage(), e);
		}
		return parseWithException(der);
	}


	/**
	 * Serialises an X.509 certificate in PEM format.
	 *
	 * @param cert The certificate. Must not be {@code null}.
	 *
	 * @return The PEM string, {@code null} if encoding failed.
	 */
	public static String toPEMString(final X509Certificate cert) {
		try {
			return PEM_BEGIN_MARKER + "\n"
				+ java.util.Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(cert.getEncoded())
				+ "\n" + PEM_END_MARKER;
		} catch (CertificateEncodingException e) {
			return null;
		}
	}


	/**
	 * Computes the SHA-256 thumbprint of an X.509 certificate.
	 *
	 * @param cert The certificate. Must not be {@code null}.
	 *
	 * @return The thumbprint, {@code null} if it couldn't be computed.
	 */
	public static Base64URL computeSHA256Thumbprint(final X509Certificate cert) {
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			return Base64URL.encode(sha256.digest(cert.getEncoded()));
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			return null;
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private X509CertUtils() {}
}
