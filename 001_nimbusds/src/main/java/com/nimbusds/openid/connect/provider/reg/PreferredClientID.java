package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.provider.ProviderLoggers;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Preferred client identifier.
 */
@Immutable
public final class PreferredClientID {


	/**
	 * The custom client metadata field name.
	 */
	public static final String FIELD_NAME = "preferred_client_id";


	/**
	 * Parses any {@link #FIELD_NAME} from the specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 * 
	 * @return The client identifier, {@code null} if none.
	 */
	@Nullable
	public static ClientID parseFrom(final ClientMetadata clientMetadata)
		throws InvalidRegistrationException {

		// A value of any type other than String, including a missing field, is treated as no
		// preferred ID rather than as an error.
		Object idString = clientMetadata.getCustomField(FIELD_NAME);

		if (! (idString instanceof String)) {
			return null;
		}

		ProviderLoggers.REGISTRATION.debug("Requested preferred client_id: {}", idString);
		try {
			// A string the ClientID constructor rejects is reported as invalid client metadata
			// instead of an unchecked exception.
			return new ClientID((String)idString);
		} catch (IllegalArgumentException e) {
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + e.getMessage()));
		}
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private PreferredClientID() { }
}
