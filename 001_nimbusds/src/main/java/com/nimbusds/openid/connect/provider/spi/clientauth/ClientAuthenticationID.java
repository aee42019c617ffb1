package com.nimbusds.openid.connect.provider.spi.clientauth;

import com.nimbusds.oauth2.sdk.id.Identifier;

import net.jcip.annotations.Immutable;

/**
 * Identifier of a client authentication, for correlating the log
 * messages and error responses of a single authentication attempt.
 */
@Immutable
public class ClientAuthenticationID extends Identifier {


	/**
	 * Creates a new client authentication identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public ClientAuthenticationID(final String value) {
		// Checking the value is left to the Identifier superclass; this class adds no checks of
		// its own.
		super(value);
	}
}
