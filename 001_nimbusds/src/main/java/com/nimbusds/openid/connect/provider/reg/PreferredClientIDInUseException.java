package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

/**
 * Thrown when a client registration requests a preferred client identifier
 * ({@code preferred_client_id}) that is already taken by another client.
 */
public class PreferredClientIDInUseException extends InvalidRegistrationException {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Creates a new preferred client ID in use exception.
	 *
	 * @param clientID The preferred client identifier that is in use.
	 *                 Must not be {@code null}.
	 */
	public PreferredClientIDInUseException(final ClientID clientID) {
		// Reported as invalid client metadata, naming the field and the taken ID, so the
		// registrant can see why the registration was rejected.
		super(RegistrationError.INVALID_CLIENT_METADATA.setDescription(
			"Invalid client metadata field " + PreferredClientID.FIELD_NAME + ": The client ID is in use: " + clientID));
	}
}
