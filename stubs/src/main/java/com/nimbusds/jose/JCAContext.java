/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.jose;


import java.security.Provider;
import java.security.SecureRandom;


/**
 * Java Cryptography Architecture (JCA) context of a JOSE signer,
 * verifier, encrypter or decrypter: the provider to use ({@code null}
 * for the JDK's installed providers) and the secure random source.
 */
public class JCAContext {


	/**
	 * The JCA provider, {@code null} for the default.
	 */
	private Provider provider;


	/**
	 * The secure random source, {@code null} for the default.
	 */
	private SecureRandom randomGen;


	/**
	 * Gets the JCA provider.
	 *
	 * @return The provider, {@code null} for the default.
	 */
	public Provider getProvider() {
		return provider;
	}


	/**
	 * Sets the JCA provider.
	 *
	 * @param provider The provider, {@code null} for the default.
	 */
	public void setProvider(final Provider provider) {
		this.provider = provider;
	}


	/**
	 * Gets the secure random source.
	 *
	 * @return The secure random source.
	 */
	public SecureRandom getSecureRandom() {
		// Caches the first default source; the library makes a new SecureRandom per call.
		if (randomGen == null) {
			randomGen = new SecureRandom();
		}
		return randomGen;
	}


	/**
	 * Sets the secure random source.
	 *
	 * @param randomGen The secure random source, {@code null} for the
	 *                  default.
	 */
	public void setSecureRandom(final SecureRandom randomGen) {
		this.randomGen = randomGen;
	}
}
