package com.nimbusds.openid.connect.provider.clientauth;

import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.clientauth.ClientAuthenticationID;

import net.jcip.annotations.Immutable;

/**
 * Client authentication identifier with a random value, created for each
 * client authentication attempt.
 */
@Immutable
public final class RandomClientAuthenticationID extends ClientAuthenticationID {


	/**
	 * The byte length of the random value.
	 */
	private static final int BYTE_LENGTH = 8;


	/**
	 * Creates a new random client authentication identifier, 8 random
	 * bytes Base64URL-encoded.
	 */
	public RandomClientAuthenticationID() {

		// Identifier generates 8 random bytes, 64 bits, and Base64URL-encodes them without
		// padding, so the value is 11 characters long.
		super(new Identifier(BYTE_LENGTH).getValue());
	}
}
