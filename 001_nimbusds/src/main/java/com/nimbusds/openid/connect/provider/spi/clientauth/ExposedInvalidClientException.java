package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Invalid client exception whose error description and URI may be shown
 * to the client, unlike other invalid client exceptions, whose details
 * are hidden.
 */
public class ExposedInvalidClientException extends InvalidClientException {


	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;


	/**
	 * Creates a new exposed invalid client exception.
	 *
	 * @param message          The message, for logging. Must not be
	 *                         {@code null}.
	 * @param errorDescription The error description to show to the
	 *                         client, {@code null} if none.
	 * @param errorURI         The error URI to show to the client,
	 *                         {@code null} if none.
	 */
	public ExposedInvalidClientException(final String message,
					     final @Nullable String errorDescription,
					     final @Nullable URI errorURI) {
		super(message);
		// setDescription and setURI return new error objects, so the shared INVALID_CLIENT
		// constant is left as it is. A null argument leaves that member unset.
		errorObject = OAuth2Error.INVALID_CLIENT
			.setDescription(errorDescription)
			.setURI(errorURI);
	}


	/**
	 * Overridden so the description and URI of this instance reach the client.
	 */
	@Override
	public ErrorObject getErrorObject() {

		return errorObject;
	}
}
