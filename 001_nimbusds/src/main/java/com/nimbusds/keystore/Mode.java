package com.nimbusds.keystore;

/**
 * Key store mode enumeration.
 */
public enum Mode {
	
	
	/**
	 * Dynamic mode.
	 */
	DYNAMIC,
	
	
	/**
	 * Static mode.
	 */
	STATIC,
	
	
	/**
	 * PKCS#11 mode.
	 */
	PKCS11,
	
	
	/**
	 * PKCS#11 and static mode.
	 */
	PKCS11_WITH_STATIC;
	
	
	/**
	 * Returns {@code true} if the key store mode prevents modifications
	 * (any PKCS#11 or static mode).
	 *
	 * @return {@code true} if any of the PKCS#11 or static mode is enabled,
	 * else {@code false}.
	 */
	public boolean preventsModifications() {
		// Only DYNAMIC allows modifications.
		return this == STATIC || this == PKCS11 || this == PKCS11_WITH_STATIC;
	}
	
	
	/**
	 * Returns {@code true} if the key store mode includes PKCS#11.
	 *
	 * @return {@code true} if PKCS#11 is enabled, else
	 * {@code false}.
	 */
	public boolean includesPKCS11() {
		// PKCS11_WITH_STATIC counts as both PKCS#11 and static.
		return this == PKCS11 || this == PKCS11_WITH_STATIC;
	}
	
	
	/**
	 * Determines the mode based on the specified KS context
	 * configuration.
	 *
	 * @param context The KS context.
	 * @param config  The tenant configuration. Must not be {@code null}.
	 *
	 * @return The corresponding KS mode for the specified KS context
	 * configuration.
	 */
	public static Mode infer(final Context context, final TenantConfiguration config) {
		
		// A null PKCS#11 entry for the context counts the same as PKCS#11 being disabled.
		boolean pkcs11Enabled = config.pkcs11.get(context) != null && config.pkcs11.get(context).isPKCS11Enabled();
		
		if (! pkcs11Enabled && config.staticJWKSet.get(context) != null) {
			return STATIC;
		}
		
		if (pkcs11Enabled && config.staticJWKSet.get(context) == null) {
			return PKCS11;
		}
		
		if (pkcs11Enabled && config.staticJWKSet.get(context) != null) {
			return Mode.PKCS11_WITH_STATIC;
		}
		
		// This is reached only when PKCS#11 is disabled and there is no static JWK set for the
		// context.
		return DYNAMIC;
	}
}
