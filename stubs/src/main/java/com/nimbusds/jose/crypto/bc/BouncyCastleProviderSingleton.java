/*
 * Stand-in for the maker's library class of this name: only the members that this program calls.
 *
 * The BouncyCastle provider is not a served package here. This stand-in returns a JCA provider
 * that hands each service to the first installed JDK provider that has it, so that callers which
 * set "the BouncyCastle provider" on a signer or verifier get the JDK's implementations. The
 * algorithms that only BouncyCastle has (e.g. ES256K on the secp256k1 curve, which the JDK dropped
 * in version 16) stay unavailable.
 */
package com.nimbusds.jose.crypto.bc;


import java.security.Provider;
import java.security.Security;


/**
 * Singleton of the JCA provider to use where the BouncyCastle provider is
 * asked for.
 */
public final class BouncyCastleProviderSingleton {


	/**
	 * The provider that hands each service to the installed JDK
	 * providers.
	 */
	private static final class DelegatingProvider extends Provider {


		private static final long serialVersionUID = 1L;


		DelegatingProvider() {
			super("BC-standin", "1.0", "Hands each service to the installed JDK providers");
		}


		@Override
		public synchronized Service getService(final String type, final String algorithm) {
			for (Provider p: Security.getProviders()) {
				if (p == this) {
					continue;
				}
				Service s = p.getService(type, algorithm);
				if (s != null) {
					return s;
				}
			}
			return null;
		}
	}


	/**
	 * The singleton instance.
	 */
	private static final Provider INSTANCE = new DelegatingProvider();


	/**
	 * Returns the provider singleton.
	 *
	 * @return The provider.
	 */
	public static Provider getInstance() {
		return INSTANCE;
	}


	/**
	 * Prevents instantiation.
	 */
	private BouncyCastleProviderSingleton() {}
}
