/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth;


import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;


/**
 * Secret, such as a client secret or a CIBA user code, with an optional
 * expiration date. Comparisons go through SHA-256 hashes in constant time.
 */
public class Secret implements Serializable {


	private static final long serialVersionUID = 1L;


	/**
	 * The default byte length of generated secrets.
	 */
	public static final int DEFAULT_BYTE_LENGTH = 32;


	/**
	 * The random generator for secrets.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The secret value, UTF-8 bytes.
	 */
	private final byte[] value;


	/**
	 * The expiration date, {@code null} if none.
	 */
	private final Date expDate;


	/**
	 * Creates a new secret with the specified value and no expiration.
	 *
	 * @param value The secret value. Must not be {@code null} or empty.
	 */
	public Secret(final String value) {

		this(value, null);
	}


	/**
	 * Creates a new secret with the specified value and expiration.
	 *
	 * @param value   The secret value. Must not be {@code null} or
	 *                empty.
	 * @param expDate The expiration date, {@code null} if none.
	 */
	public Secret(final String value, final Date expDate) {

		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("The value must not be null or empty string");
		}
		this.value = value.getBytes(StandardCharsets.UTF_8);
		this.expDate = expDate;
	}


	/**
	 * Generates a new random 32 byte secret, Base64URL-encoded, with no
	 * expiration.
	 */
	public Secret() {

		byte[] n = new byte[DEFAULT_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(n);
		this.value = Base64.getUrlEncoder().withoutPadding().encodeToString(n).getBytes(StandardCharsets.UTF_8);
		this.expDate = null;
	}


	/**
	 * Returns the secret value.
	 *
	 * @return The value.
	 */
	public String getValue() {

		return new String(value, StandardCharsets.UTF_8);
	}


	/**
	 * Returns the secret value as UTF-8 bytes.
	 *
	 * @return The bytes, a copy.
	 */
	public byte[] getValueBytes() {

		return value.clone();
	}


	/**
	 * Returns the SHA-256 hash of the secret value.
	 *
	 * @return The hash.
	 */
	public byte[] getSHA256() {

		try {
			return MessageDigest.getInstance("SHA-256").digest(value);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	/**
	 * Returns the expiration date.
	 *
	 * @return The expiration date, {@code null} if none.
	 */
	public Date getExpirationDate() {

		return expDate;
	}


	/**
	 * Checks whether the secret has expired.
	 *
	 * @return {@code true} if an expiration date is set and has passed.
	 */
	public boolean expired() {

		return expDate != null && expDate.before(new Date());
	}


	/**
	 * Compares the SHA-256 hashes of this and another secret in
	 * constant time.
	 *
	 * @param other The other secret, {@code null} never matches.
	 *
	 * @return {@code true} if the values are equal.
	 */
	public boolean equalsSHA256Based(final Secret other) {

		if (other == null) {
			return false;
		}
		return MessageDigest.isEqual(getSHA256(), other.getSHA256());
	}


	/**
	 * Secrets are equal when their values are, compared in constant
	 * time; the expiration date is not considered.
	 */
	@Override
	public boolean equals(final Object o) {

		if (this == o) return true;
		if (! (o instanceof Secret)) return false;
		return equalsSHA256Based((Secret) o);
	}


	@Override
	public int hashCode() {

		return Arrays.hashCode(value);
	}
}
