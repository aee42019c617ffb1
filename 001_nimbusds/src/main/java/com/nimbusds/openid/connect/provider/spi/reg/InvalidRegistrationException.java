package com.nimbusds.openid.connect.provider.spi.reg;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.client.RegistrationError;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid client registration, for example invalid client metadata.
 */
public class InvalidRegistrationException extends Exception {


	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * Creates a new invalid registration exception. The message is the
	 * error description.
	 *
	 * @param errorObject The error object, for example
	 *                    {@link RegistrationError#INVALID_CLIENT_METADATA}
	 *                    with a description. Must not be {@code null}.
	 */
	public InvalidRegistrationException(final ErrorObject errorObject) {
		// requireNonNull runs first, so a null error object fails at once. The exception message
		// is the error description as it stands.
		super(Objects.requireNonNull(errorObject).getDescription());
		this.errorObject = errorObject;
	}


	/**
	 * Creates a new invalid client metadata exception for the specified
	 * metadata field. The error description is the field name followed by
	 * the description.
	 *
	 * @param field       The name of the invalid field(s), {@code null}
	 *                    if not specified.
	 * @param description The description of the error. Must not be
	 *                    {@code null}.
	 */
	public InvalidRegistrationException(final @Nullable String field, final String description) {
		// Always an invalid_client_metadata error. Field "redirect_uris" with description
		// "Missing" gives "redirect_uris: Missing". A null field leaves the description alone.
		this(RegistrationError.INVALID_CLIENT_METADATA.setDescription(
			field != null ? field + ": " + description : description));
	}


	/**
	 * Returns the error object.
	 *
	 * @return The error object.
	 */
	public ErrorObject getErrorObject() {
		return errorObject;
	}
}
