/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.oauth2.sdk.auth.verifier;


import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.OAuth2Error;


/**
 * Invalid client exception: client authentication failed. Its error object
 * is {@code invalid_client} (RFC 6749, section 5.2), the message gives the
 * cause for logging.
 */
public class InvalidClientException extends GeneralException {


	private static final long serialVersionUID = 1L;


	/**
	 * The client isn't registered for the used authentication method.
	 */
	public static final InvalidClientException NOT_REGISTERED_FOR_AUTH_METHOD =
		new InvalidClientException("The client is not registered for the requested authentication method");


	/**
	 * The client has no registered secret.
	 */
	public static final InvalidClientException NO_REGISTERED_SECRET =
		new InvalidClientException("No registered client secret");


	/**
	 * The client has no registered JWK set.
	 */
	public static final InvalidClientException NO_REGISTERED_JWK_SET =
		new InvalidClientException("No registered JWK set");


	/**
	 * The registered client secret has expired.
	 */
	public static final InvalidClientException EXPIRED_SECRET =
		new InvalidClientException("Expired client secret");


	/**
	 * The client secret doesn't match.
	 */
	public static final InvalidClientException BAD_SECRET =
		new InvalidClientException("Bad client secret");


	/**
	 * The HMAC of the JWT assertion is invalid.
	 */
	public static final InvalidClientException BAD_JWT_HMAC =
		new InvalidClientException("Bad JWT HMAC");


	/**
	 * No registered key matches the JWT assertion.
	 */
	public static final InvalidClientException NO_MATCHING_JWK =
		new InvalidClientException("No matching JWKs found");


	/**
	 * The signature of the JWT assertion is invalid.
	 */
	public static final InvalidClientException BAD_JWT_SIGNATURE =
		new InvalidClientException("Bad JWT signature");


	/**
	 * The self-signed client certificate doesn't match a registered key.
	 */
	public static final InvalidClientException BAD_SELF_SIGNED_CLIENT_CERTIFICATE =
		new InvalidClientException("Couldn't validate client X.509 certificate signature: No matching registered client JWK found");


	/**
	 * Creates a new invalid client exception.
	 *
	 * @param message The message, for logging. Not exposed to the client.
	 */
	public InvalidClientException(final String message) {

		super(message);
	}


	/**
	 * Returns the {@code invalid_client} error object.
	 *
	 * @return The error object.
	 */
	@Override
	public ErrorObject getErrorObject() {

		return OAuth2Error.INVALID_CLIENT;
	}
}
