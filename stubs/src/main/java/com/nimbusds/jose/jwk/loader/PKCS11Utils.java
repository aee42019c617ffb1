/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose.jwk.loader;


import com.nimbusds.jose.jwk.JWK;


/**
 * PKCS#11 utilities.
 */
public final class PKCS11Utils {


	/**
	 * Returns {@code true} if the private key of the specified JWK is
	 * held in a PKCS#11 key store.
	 *
	 * @param jwk The JWK. Must not be {@code null}.
	 *
	 * @return {@code true} for a PKCS#11 key, else {@code false}.
	 */
	public static boolean isPKCS11Key(final JWK jwk) {
		return jwk.getKeyStore() != null && "PKCS11".equalsIgnoreCase(jwk.getKeyStore().getType());
	}


	/**
	 * Prevents instantiation.
	 */
	private PKCS11Utils() {}
}
