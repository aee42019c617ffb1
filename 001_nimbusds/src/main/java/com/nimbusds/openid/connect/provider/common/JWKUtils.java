package com.nimbusds.openid.connect.provider.common;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.JWK;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON Web Key (JWK) utilities.
 */
public final class JWKUtils {


	/**
	 * Converts the specified JWKs to public keys. JWKs that are not
	 * asymmetric (public / private key pairs) are skipped.
	 *
	 * @param jwks The JWKs. Must not be {@code null}.
	 *
	 * @return The public keys, in the same order, empty list if none.
	 *
	 * @throws JOSEException If a JWK couldn't be converted.
	 */
	public static List<PublicKey> convertPublicKeys(final List<? extends JWK> jwks)
		throws JOSEException {

		List<PublicKey> publicKeys = new ArrayList<>(jwks.size());

		for (JWK jwk: jwks) {
			// Symmetric keys have no public part and are skipped, so the list may be shorter than
			// the input.
			if (jwk instanceof AsymmetricJWK asymmetricJWK) {
				// A key that fails to convert throws here and aborts the whole call; no partial
				// list is returned.
				publicKeys.add(asymmetricJWK.toPublicKey());
			}
		}

		return publicKeys;
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKUtils() {}
}
