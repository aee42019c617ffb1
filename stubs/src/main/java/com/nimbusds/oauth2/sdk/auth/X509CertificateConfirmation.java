/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import com.nimbusds.jose.util.Base64URL;
import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;


/**
 * X.509 certificate SHA-256 thumbprint confirmation of a certificate-bound
 * token, the {@code x5t#S256} member of a {@code cnf} claim (RFC 8705,
 * section 3.1).
 */
@Immutable
public final class X509CertificateConfirmation implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The member name in the {@code cnf} JSON object.
	 */
	private static final String MEMBER_NAME = "x5t#S256";


	/**
	 * The SHA-256 thumbprint.
	 */
	private final Base64URL x5tS256;


	/**
	 * Creates a new X.509 certificate confirmation.
	 *
	 * @param x5tS256 The base64url-encoded SHA-256 thumbprint of the DER
	 *                certificate. Must not be {@code null}.
	 */
	public X509CertificateConfirmation(final Base64URL x5tS256) {

		if (x5tS256 == null) {
			throw new IllegalArgumentException("The X.509 certificate thumbprint must not be null");
		}
		this.x5tS256 = x5tS256;
	}


	/**
	 * Returns the SHA-256 thumbprint.
	 *
	 * @return The thumbprint.
	 */
	public Base64URL getValue() {

		return x5tS256;
	}


	/**
	 * Returns the {@code cnf} JSON object value,
	 * {@code {"x5t#S256":"..."}}.
	 *
	 * @return The {@code cnf} claim value.
	 */
	public JSONObject toJSONObject() {

		// This stub returns the bare cnf value, {"x5t#S256":"..."}. The library's toJSONObject
		// wraps it as a cnf member, so toString here also gives the shorter form.
		JSONObject cnf = new JSONObject();
		cnf.put(MEMBER_NAME, x5tS256.toString());
		return cnf;
	}


	/**
	 * Creates a confirmation for the specified certificate.
	 *
	 * @param x509Cert The X.509 certificate. Must not be {@code null}.
	 *
	 * @return The confirmation.
	 */
	public static X509CertificateConfirmation of(final X509Certificate x509Cert) {

		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(x509Cert.getEncoded());
			return new X509CertificateConfirmation(Base64URL.encode(hash));
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	/**
	 * Parses a confirmation from a {@code cnf} JSON object.
	 *
	 * @param cnf The {@code cnf} JSON object, {@code null} if none.
	 *
	 * @return The confirmation, {@code null} if there is no string
	 *         {@code x5t#S256} member.
	 */
	public static X509CertificateConfirmation parseFromConfirmationJSONObject(final JSONObject cnf) {

		if (cnf == null || ! (cnf.get(MEMBER_NAME) instanceof String)) {
			return null;
		}
		String value = (String) cnf.get(MEMBER_NAME);
		return value.isBlank() ? null : new X509CertificateConfirmation(new Base64URL(value));
	}


	@Override
	public boolean equals(final Object o) {

		if (this == o) return true;
		if (! (o instanceof X509CertificateConfirmation)) return false;
		return x5tS256.equals(((X509CertificateConfirmation) o).x5tS256);
	}


	@Override
	public int hashCode() {

		return Objects.hash(x5tS256);
	}


	@Override
	public String toString() {

		return toJSONObject().toJSONString();
	}
}
