package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.auth.verifier.InvalidClientException;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;
import com.nimbusds.openid.connect.provider.spi.clientauth.ExposedInvalidClientException;

import java.net.URI;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Sanitized invalid client exception that indicates to the client which 
 * authentication method was used to be able to do proper debugging. This
 * doesn't leak any significant information for an attacker.
 */
public class SanitizedInvalidClientException extends InvalidClientException {
	
	
	/**
	 * The exception message, {@code Invalid client}.
	 */
	public static final String MESSAGE = "Invalid client";
	
	
	/**
	 * The error description, {@code Invalid client: Possible causes may
	 * be 1) missing / invalid client_id; 2) missing client 
	 * authentication; 3) invalid or expired client secret; 4) invalid 
	 * or expired JWT authentication; 5) invalid or expired client X.509
	 * certificate; 6) an unexpected client authentication method}.
	 */
	public static final String ERROR_DESCRIPTION =
		"Invalid client: " +
		"Possible causes may be " +
		"1) missing / invalid client_id; " +
		"2) missing client authentication; " +
		"3) invalid or expired client secret; " +
		"4) invalid or expired JWT authentication; " +
		"5) invalid or expired client X.509 certificate; " +
		"6) an unexpected client authentication method";
	
	
	/**
	 * The error object.
	 */
	private final ErrorObject errorObject;
	
	
	/**
	 * The client authentication ID.
	 */
	private final ClientAuthenticationID clientAuthID;
	
	
	/**
	 * Creates a new sanitised invalid client exception.
	 *
	 * @param clientAuthID The client authentication ID. Must not be 
	 *                     {@code null}.
	 */
	public SanitizedInvalidClientException(final ClientAuthenticationID clientAuthID) {
	
		// The description is fixed so no detail of the underlying failure reaches the client; only
		// the auth method ID is exposed, as the custom parameter client_auth_id.
		super(MESSAGE);
		errorObject = OAuth2Error.INVALID_CLIENT
			.setDescription(ERROR_DESCRIPTION)
			.setCustomParams(Map.of("client_auth_id", clientAuthID.getValue()));
		// The assert comes after clientAuthID.getValue() above, so a null argument fails there
		// with a NullPointerException before the assert runs.
		assert clientAuthID != null;
		this.clientAuthID = clientAuthID;
	}
	
	
	/**
	 * Creates a new sanitised invalid client exception.
	 *
	 * @param errorDescription The error description, {@code null} if 
	 *                         not specified.
	 * @param errorURI         The error URI, {@code null} if not
	 *                         specified.
	 * @param clientAuthID     The client authentication ID. Must not be 
	 *                         {@code null}.
	 */
	private SanitizedInvalidClientException(final @Nullable String errorDescription,
						final @Nullable URI errorURI,
						final ClientAuthenticationID clientAuthID) {
	
		// Unlike the public constructor, this one passes the given description and URI through, so
		// only callers vetted in convert reach it.
		super(MESSAGE);
		errorObject = OAuth2Error.INVALID_CLIENT
			.setDescription(errorDescription)
			.setURI(errorURI)
			.setCustomParams(Map.of("client_auth_id", clientAuthID.getValue()));
		assert clientAuthID != null;
		this.clientAuthID = clientAuthID;
	}
	
	
	/**
	 * Returns the sanitised error object, never the one of a wrapped exception.
	 */
	@Override
	public ErrorObject getErrorObject() {
	
		return errorObject;
	}
	
	
	/**
	 * Returns the client authentication ID.
	 *
	 * @return The client authentication ID. Will not be {@code null}.
	 */
	public ClientAuthenticationID getClientAuthenticationID() {
	
		return clientAuthID;
	}
	
	
	/**
	 * Converts the specified invalid client exception to a sanitised 
	 * one.
	 *
	 * @param e            The invalid client exception. Must not be
	 *                     {@code null}.
	 * @param clientAuthID The client authentication, must not be
	 *                     {@code null}.
	 *
	 * @return The sanitised invalid client exception.
	 */
	public static SanitizedInvalidClientException convert(final InvalidClientException e,
							      final ClientAuthenticationID clientAuthID) {
	
		if (e instanceof UnsupportedClientAuthenticationException) {
			// Include the exception message as error description
			return new SanitizedInvalidClientException(e.getMessage(), null, clientAuthID);
		
		} else if (e instanceof ExposedInvalidClientException) {
			// An exposed exception's own description and URI are forwarded; any other custom
			// parameters of its error object are dropped.
			return new SanitizedInvalidClientException(e.getErrorObject().getDescription(), e.getErrorObject().getURI(), clientAuthID);
		}
		
		// Every other invalid client exception gets the fixed generic description, hiding its
		// message.
		return new SanitizedInvalidClientException(clientAuthID);
	}
}
