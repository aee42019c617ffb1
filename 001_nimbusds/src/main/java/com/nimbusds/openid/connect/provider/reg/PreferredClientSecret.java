package com.nimbusds.openid.connect.provider.reg;

import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.RegistrationError;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import java.util.Date;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Preferred client secret, set by the registrant instead of a generated
 * one, for example when importing a client from another server.
 */
@Immutable
public final class PreferredClientSecret extends Secret {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The custom client metadata field name.
	 */
	public static final String FIELD_NAME = "preferred_client_secret";
	
	
	/**
	 * Creates a new preferred client secret with an optional expiration
	 * date.
	 *
	 * @param value   The secret value. Must not be {@code null} or
	 *                empty.
	 * @param expDate The expiration date, {@code null} if none.
	 */
	public PreferredClientSecret(final String value, final @Nullable Date expDate) {
		super(value, expDate);
	}
	
	
	/**
	 * Parses any {@link #FIELD_NAME} from the specified client metadata.
	 *
	 * @param clientMetadata The client metadata. Must not be {@code null}.
	 *
	 * @return The preferred client secret, {@code null} if none.
	 *
	 * @throws InvalidRegistrationException If the field is not a
	 *                                      non-empty string.
	 */
	public static @Nullable PreferredClientSecret parseFrom(final ClientMetadata clientMetadata)
		throws InvalidRegistrationException {
		
		Object value = clientMetadata.getCustomField(FIELD_NAME);
		
		// An absent field is not an error. It only means no preferred secret was given.
		if (value == null) {
			return null;
		}
		
		// Non-string values, such as a number or a JSON object, are rejected rather than
		// converted. An empty string is rejected as well, so an empty secret can never be set this
		// way.
		if (! (value instanceof String) || ((String) value).isEmpty()) {
			throw new InvalidRegistrationException(RegistrationError.INVALID_CLIENT_METADATA.appendDescription(": " + FIELD_NAME + " must be a non-empty string"));
		}
		
		// No expiration is read from the metadata, so the preferred secret is created without an
		// expiration date.
		return new PreferredClientSecret((String) value, null);
	}
}
