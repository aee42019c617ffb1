package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import net.jcip.annotations.Immutable;

/**
 * Refresh client secret on update.
 */
@Immutable
public final class RefreshClientSecretOnUpdate {
	
	
	/**
	 * The custom client metadata field name.
	 */
	public static final String FIELD_NAME = "refresh_client_secret";


	/**
	 * The flag.
	 */
	private final boolean doRefresh;


	/**
	 * The default value.
	 */
	public static final RefreshClientSecretOnUpdate DEFAULT = new RefreshClientSecretOnUpdate(false);


	/**
	 * Creates a new instance of the refresh client secret on update
	 * flag.
	 *
	 * @param doRefresh If {@code true} the client secret must be
	 *                  renewed.
	 */
	public RefreshClientSecretOnUpdate(final boolean doRefresh) {
		this.doRefresh = doRefresh;
	}


	/**
	 * Gets the refresh client secret on update state.
	 *
	 * @return The flag.
	 */
	public boolean get() {
		return doRefresh;
	}


	/**
	 * Parses any {@link #FIELD_NAME} from the specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 * 
	 * @return The refresh client secret on update state, {@code false}
	 *         if undefined.
	 */
	public static RefreshClientSecretOnUpdate parseFrom(final ClientMetadata clientMetadata)
		throws InvalidRegistrationException {

		// Only a JSON boolean is accepted. A string such as "true" is rejected with an invalid
		// metadata error.
		Object doRefresh = clientMetadata.getCustomField(FIELD_NAME);

		if (doRefresh == null) {
			// A missing field gives the shared false instance, so no new object is allocated.
			return DEFAULT;
		}

		if (! (doRefresh instanceof Boolean)) {
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + FIELD_NAME + " must be true or false"));
		}

		return new RefreshClientSecretOnUpdate((Boolean)doRefresh);
	}
}
