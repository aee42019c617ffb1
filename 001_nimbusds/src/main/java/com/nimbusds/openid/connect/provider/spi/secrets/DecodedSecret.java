package com.nimbusds.openid.connect.provider.spi.secrets;

import com.nimbusds.oauth2.sdk.auth.Secret;

import java.util.Date;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client secret decoded from its stored form, which keeps the encoded
 * (stored) value along with the plain one.
 */
@Immutable
public class DecodedSecret extends Secret {


	/**
	 * The encoded value, {@code null} if not specified.
	 */
	private final @Nullable String encodedValue;


	/**
	 * Creates a new decoded secret.
	 *
	 * @param value The plain secret value. Must not be {@code null}.
	 */
	public DecodedSecret(final String value) {

		// No expiration date and no encoded value. Set them with the copy methods below.
		this(value, null, null);
	}


	/**
	 * Creates a new decoded secret.
	 *
	 * @param value        The plain secret value. Must not be
	 *                     {@code null}.
	 * @param expDate      The expiration date, {@code null} if none.
	 * @param encodedValue The encoded value, {@code null} if not
	 *                     specified.
	 */
	private DecodedSecret(final String value, final @Nullable Date expDate, final @Nullable String encodedValue) {

		// The expiration is held by Secret, so getExpirationDate reads it back for the copy
		// methods.
		super(value, expDate);
		this.encodedValue = encodedValue;
	}


	/**
	 * Returns a copy of this decoded secret with the specified expiration
	 * date.
	 *
	 * @param expDate The expiration date, {@code null} if none.
	 *
	 * @return The decoded secret.
	 */
	public DecodedSecret withExpiration(final @Nullable Date expDate) {

		// Builds a new instance and leaves this one unchanged, as @Immutable requires. The plain
		// and encoded values carry over.
		return new DecodedSecret(getValue(), expDate, encodedValue);
	}


	/**
	 * Returns a copy of this decoded secret with the specified encoded
	 * value.
	 *
	 * @param encodedValue The encoded value, {@code null} if not
	 *                     specified.
	 *
	 * @return The decoded secret.
	 */
	public DecodedSecret withEncodedValue(final @Nullable String encodedValue) {

		// The plain value and expiration carry over. Passing null drops the encoded value in the
		// copy.
		return new DecodedSecret(getValue(), getExpirationDate(), encodedValue);
	}


	/**
	 * Returns the encoded value.
	 *
	 * @return The encoded value, {@code null} if not specified.
	 */
	public @Nullable String getEncodedValue() {

		return encodedValue;
	}
}
