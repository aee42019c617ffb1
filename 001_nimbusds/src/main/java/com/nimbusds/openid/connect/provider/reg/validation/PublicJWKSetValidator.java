package com.nimbusds.openid.connect.provider.reg.validation;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.openid.connect.provider.spi.reg.InvalidRegistrationException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validates a client JWK set ({@code jwks} or retrieved from
 * {@code jwks_uri}): it must hold public asymmetric keys only.
 */
final class PublicJWKSetValidator {
	
	
	/**
	 * Validates the specified client JWK set.
	 *
	 * @param jwkSet The client JWK set, {@code null} if none.
	 *
	 * @throws InvalidRegistrationException If the JWK set has a private
	 *                                      or symmetric key.
	 */
	static void validate(final @Nullable JWKSet jwkSet)
		throws InvalidRegistrationException {
		
		// With no JWK set there is nothing to check.
		if (jwkSet == null) {
			return;
		}
		
		// The first offending key fails the whole set.
		for (JWK jwk: jwkSet.getKeys()) {
			
			// Checked before isPrivate(), so a symmetric key gets the more specific message.
			if (KeyType.OCT.equals(jwk.getKeyType())) {
				throw new InvalidRegistrationException("jwks / jwks_uri", "The client JWK set must not contain symmetric keys");
			}
			
			if (jwk.isPrivate()) {
				throw new InvalidRegistrationException("jwks / jwks_uri", "The client JWK set must not contain private keys");
			}
		}
	}
	
	
	/**
	 * Prevents instantiation.
	 */
	private PublicJWKSetValidator() { }
}
