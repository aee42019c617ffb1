/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk;


import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import com.nimbusds.jose.JOSEException;


/**
 * An asymmetric (public / private key pair) JWK.
 */
public interface AsymmetricJWK {


	/**
	 * Returns the JCA public key.
	 *
	 * @return The public key.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	PublicKey toPublicKey()
		throws JOSEException;


	/**
	 * Returns the JCA private key.
	 *
	 * @return The private key, {@code null} if not specified.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	PrivateKey toPrivateKey()
		throws JOSEException;


	/**
	 * Returns the JCA key pair.
	 *
	 * @return The key pair, the private key {@code null} if not
	 *         specified.
	 *
	 * @throws JOSEException If conversion failed.
	 */
	KeyPair toKeyPair()
		throws JOSEException;
}
